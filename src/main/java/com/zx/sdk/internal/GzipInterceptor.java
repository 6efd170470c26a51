/*
 * Fills in the standard HTTP request headers and transparently handles gzip before passing the
 * request down the chain. The connection is opened here and given to realChain.proceed together
 * with the rebuilt request. The response is then rebuilt so the caller sees its own original
 * request, and a gzip body is unwrapped when this class asked for it.
 */
package com.zx.sdk.internal;

import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

@NBSInstrumented
public class GzipInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        RealChain realChain = (RealChain) chain;
        Request request = realChain.request;
        Request.RequestBuilder builder = new Request.RequestBuilder(request);
        // The connection is opened before any headers are set and is handed to proceed together
        // with the rebuilt request.
        HttpURLConnection raw = (HttpURLConnection) NBSInstrumentation.openConnection(request.url.openConnection());

        OutgoingBody body = request.body;
        if (body != null) {
            TypedBody base = (TypedBody) body;
            ContentType contentType = base.contentType;
            if (contentType != null) {
                builder.headers.put("Content-Type", contentType.value);
            }

            long contentLength = base.contentLength;
            // A length of -1 means the size is unknown, so chunked transfer is used; the two
            // headers exclude each other, so the opposite one is removed.
            if (contentLength != -1) {
                builder.headers.put("Content-Length", Long.toString(contentLength));
                builder.headers.remove("Transfer-Encoding");
            } else {
                builder.headers.put("Transfer-Encoding", "chunked");
                builder.headers.remove("Content-Length");
            }
        }

        if (request.headers.get("Host") == null) {
            builder.headers.put("Host", request.url.getHost());
        }

        if (request.headers.get("Connection") == null) {
            builder.headers.put("Connection", "Keep-Alive");
        }

        boolean transparentGzip = false;
        // Gzip is requested only when the caller set neither header; a caller that set
        // Accept-Encoding decodes the body itself, and a partial range of a compressed body could
        // not be unzipped on its own.
        if (request.headers.get("Accept-Encoding") == null && request.headers.get("Range") == null) {
            transparentGzip = true;
            builder.headers.put("Accept-Encoding", "gzip");
        }

        Response response = realChain.proceed(new Request(builder), raw);
        Response.ResponseBuilder responseBuilder = new Response.ResponseBuilder(response);
        // The original request is restored, so callers never see the headers added here.
        responseBuilder.request = request;
        if (transparentGzip
                && "gzip".equalsIgnoreCase(response.header("Content-Encoding"))
                && response.body != null) {
            // The length is -1 because the unzipped size is unknown until the stream is read.
            responseBuilder.body = ResponseBody.create(
                    ((StreamBody) response.body).contentType,
                    -1L,
                    new GZIPInputStream(((StreamBody) response.body).source)
            );

            // Both headers describe the compressed bytes, so they no longer match the unzipped
            // stream.
            responseBuilder.headers.remove("Content-Encoding");
            responseBuilder.headers.remove("Content-Length");
        }

        return responseBuilder.build();
    }
}
