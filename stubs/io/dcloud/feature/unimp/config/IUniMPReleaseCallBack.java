// Stand-in for the uni-app SDK: the outcome of releasing a package (1 released, a negative code otherwise).
package io.dcloud.feature.unimp.config;

public interface IUniMPReleaseCallBack {
    void onCallBack(int code, Object pArgs);
}
