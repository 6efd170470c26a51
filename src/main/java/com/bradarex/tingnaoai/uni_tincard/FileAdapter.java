/*
 * Shows recording files in a RecyclerView, one row per FileData, and lets the user tick rows to
 * download. The adapter keeps the caller's list by reference and writes into its entries: the
 * checkbox sets checked, and binding a resumable row forces it true. Downloaded rows show path,
 * average speed and any lost bytes, and pass click and long click to the listener. Other rows show
 * metadata and progress. getCheckedItems then collects the ticked entries that are not fully
 * downloaded.
 */
package com.bradarex.tingnaoai.uni_tincard;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@NBSInstrumented
public class FileAdapter extends RecyclerView.Adapter {
    private final Context mContext;
    private final List<FileData> mListFiles;
    private final OnFileClickListener mListener;
    public static class FileData{
        public int index; //文件列表中的index
        public String name;
        public int size; //文件大小，字节数
        public int sn;   //录音编号
        /**
         * startTime and endTime are in seconds; binding multiplies them by 1000 because formatTime
         * expects milliseconds.
         */
        public long startTime; //开始录音时间
        public long endTime;
        public boolean bleOrWifi; //是否使用蓝牙下载, true: 蓝牙, false:wifi

        /**
         * Both are milliseconds, compared with System.currentTimeMillis during a running download.
         */
        public long beginTime; //点击下载的时间
        public long finishTime;//下载完成的时间
        /**
         * Bytes counted toward speed are downloadedSize minus this offset, so data fetched before
         * a resumed download does not inflate the rate.
         */
        public int downloadOffset; // 下载开始偏移
        public int downloadedSize; // 已下载字节数

        // 扩展字段
        public int scene; // 0: 会议, 其他: 通话
        public String filePath; // 下载文件路径
        public boolean checked; //列表中本条目是否已经被选中
        public boolean downloaded; // 是否下载完毕
    }
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textFile;
        CheckBox checkBox;
        public MyViewHolder(View itemView) {
            super(itemView);
            textFile = itemView.findViewById(R.id.file_info);
            checkBox = itemView.findViewById(R.id.file_check);
        }
    }



    public interface OnFileClickListener {
        public void onClick(View view, FileData file);
        public void onLongClick(View view, FileData file);
    }

    public FileAdapter(Context context, List<FileData> list, OnFileClickListener listener) {
        mContext = context;
        mListFiles = list;
        mListener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.file_item, parent, false));
    }
    /**
     * Tags the row for the instrumentation library, then casts; the cast holds because
     * onCreateViewHolder only returns MyViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NBSActionInstrumentation.setRowTagForList(holder,position);
        onBindViewHolder((MyViewHolder)holder,position);
    }

    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final FileData file = mListFiles.get(position);
        // Holders are recycled and the downloaded branch hides the box, so visibility is restored
        // first for every row.
        holder.checkBox.setVisibility(View.VISIBLE);
        if(file.downloaded){
            long interval = file.finishTime - file.beginTime;
            // Bytes per millisecond equals thousands of bytes per second, shown as KB/S: 2,048,000
            // bytes in 2000 ms gives 1024; a zero interval shows 0.
            long speed = interval != 0 ? (file.downloadedSize - file.downloadOffset) / interval : 0;
            String text = String.format(Locale.getDefault(), "%s<br>(平均速度:%dKB/S, 下载时间%.3f秒)", file.filePath, speed, interval/1000f);
            // Reports the shortfall, e.g. size 5000 with 4800 downloaded shows 200 lost bytes.
            if (file.downloadedSize != file.size) {
                text += "<br><font color='red'>(丢失" + (file.size - file.downloadedSize) + "字节)</font>";
            }
            holder.textFile.setEnabled(true);
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setEnabled(false);
            holder.checkBox.setChecked(file.checked);
            holder.textFile.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            // Looks the item up by getAdapterPosition at click time rather than the bound
            // position, so the click follows the row if the list shifts.
            holder.textFile.setOnClickListener(v -> {
                NBSActionInstrumentation.onClickEventEnter(v);
                mListener.onClick(holder.textFile, mListFiles.get(holder.getAdapterPosition()));
                NBSActionInstrumentation.onClickEventExit();
            });
            holder.textFile.setOnLongClickListener(v -> {
                mListener.onLongClick(holder.textFile, mListFiles.get(holder.getAdapterPosition()));
                return true;
            });

        }else{
            holder.textFile.setEnabled(false);
            String text = String.format(Locale.getDefault(), "sn:%d, name:%s, size:%d字节, scene:%s, startTime:%s, endTime:%s", file.sn, file.name, file.size,
                    file.scene == 0 ? "会议":"通话",formatTime(file.startTime*1000), formatTime(file.endTime*1000));
            // Partial data with nothing added since the offset marks a paused download that can
            // resume; the box is locked on and checked is forced true so getCheckedItems(true)
            // picks it up.
            if(file.downloadOffset > 0 && (file.downloadOffset == file.downloadedSize)) {
                text += "<font color='red'>(已下载" + file.downloadedSize + "字节, 可断点下载)</font>";
                holder.checkBox.setChecked(true);
                holder.checkBox.setEnabled(false);
                file.checked = true;
            }else if(file.downloadedSize > 0){
                // Rate is bytes since the offset divided by milliseconds elapsed since beginTime,
                // in the same thousand-bytes-per-second unit as above.
                text += "(正在使用" + (file.bleOrWifi ? "BLE":"Wifi") + "下载, 已下载" +file.downloadedSize + "字节, "+(file.downloadedSize-file.downloadOffset)/((System.currentTimeMillis()-file.beginTime))+"KB/S)";
                holder.checkBox.setEnabled(false);
                holder.checkBox.setChecked(file.checked); // 正在下载中，checkbox不能再点击
            }else{
                holder.checkBox.setEnabled(true);
                holder.checkBox.setChecked(file.checked);
            }
            holder.textFile.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            // Writes the tick back into the shared list entry, which getCheckedItems later reads.
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mListFiles.get(holder.getAdapterPosition()).checked = isChecked;
            });

        }
    }

    @Override
    public int getItemCount() {
        return mListFiles.size();
    }

    /**
     * Fully downloaded entries are always skipped. With true, any checked entry counts; with
     * false, only checked ones with zero bytes, so a paused entry with 4800 bytes is left out.
     */
    public List<FileData> getCheckedItems(boolean ignoreDownloaded){
        List<FileData> list = new ArrayList<>();
        for(FileData file : mListFiles){
            if(file.downloaded) continue;
            if(file.checked && (ignoreDownloaded || file.downloadedSize == 0))list.add(file);
        }

        return list;
    }

    private String formatTime(long time){
        // Takes milliseconds since the epoch and formats them in the device's default locale and
        // time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(time));
    }



}
