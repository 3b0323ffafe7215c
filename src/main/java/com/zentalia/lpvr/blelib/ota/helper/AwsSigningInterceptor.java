/*
 * Signs each outgoing OkHttp request with AWS Signature Version 4. It copies the request's
 * endpoint, path, method and query parameters into an AWS SDK request, lets AWS4Signer add signing
 * headers using credentials fetched for that call, then copies every resulting header onto the
 * OkHttp request before passing it down the chain.
 */
package com.zentalia.lpvr.blelib.ota.helper;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * @desc: 用AWS Signature V4给每个请求签名
 */
public class AwsSigningInterceptor implements Interceptor {

    private final AWSCredentialsProvider credentialsProvider;
    private final String service;
    private final AWS4Signer signer = new AWS4Signer();

    public AwsSigningInterceptor(AWSCredentialsProvider credentialsProvider, String service, String region) {
        this.credentialsProvider = credentialsProvider;
        this.service = service;
        // Service and region become part of the credential scope, e.g. the test expects
        // "us-east-1/execute-api/aws4_request" in the Authorization header.
        signer.setServiceName(service);
        signer.setRegionName(region);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        DefaultRequest<Void> awsRequest = new DefaultRequest<>(service);
        awsRequest.setEndpoint(URI.create(url.scheme() + "://" + url.host() + ":" + url.port()));
        awsRequest.setResourcePath(url.encodedPath());
        awsRequest.setHttpMethod(HttpMethodName.valueOf(request.method()));
        for (String name : url.queryParameterNames()) {
            awsRequest.addParameter(name, url.queryParameter(name));
        }
        // Credentials are read on every request, so a provider that refreshes them takes effect on
        // the next call.
        signer.sign(awsRequest, credentialsProvider.getCredentials());
        Request.Builder builder = request.newBuilder();
        // header() replaces any existing header of the same name, so the signer's values, such as
        // Authorization, win.
        for (Map.Entry<String, String> header : awsRequest.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return chain.proceed(builder.build());
    }
}
