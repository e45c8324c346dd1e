/*
 * Downloads the content of one file version from the update service. The admin path sends no
 * token, and the client path sends a token read from the AUTOUPDATE_TOKEN environment variable.
 * Both end in the three-argument downloadFileVersion, which builds the request body and returns
 * the raw response bytes. The OutputStream overloads then write those bytes to the stream.
 */
package com.renmetia.autoupdate.client;

import com.renmetia.autoupdate.client.model.DownloadFileRequest;
import com.renmetia.autoupdate.client.model.FileVersion;
import com.renmetia.oauth.client.AbstractClient;
import com.renmetia.oauth.client.params.OauthParams;
import com.renmetia.oauth.json.JSONFactory;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class DownloadFileVersionClient extends AbstractClient {

    public DownloadFileVersionClient(String url, long timeout) {
        super(url, timeout);
    }

    public DownloadFileVersionClient(String url, long timeout, OauthParams oauthParams) {
        super(url, timeout, oauthParams);
    }

    /**
     * The whole file is held in memory as a byte array before any of it is written to out.
     */
    public void downloadFileVersionAdmin(FileVersion fileVersion, OutputStream out) throws IOException {
        IOUtils.write(downloadFileVersionAdmin(fileVersion), out);
    }

    public byte[] downloadFileVersionAdmin(FileVersion fileVersion) throws IOException{
        return downloadFileVersion("/api/admin/download-file", fileVersion, null);
    }

    public void downloadFileVersion(FileVersion fileVersion, OutputStream out) throws IOException {
        IOUtils.write(downloadFileVersion(fileVersion), out);
    }

    public byte[] downloadFileVersion(FileVersion fileVersion) throws IOException {
        // The environment variable is read on every call, and when it is unset the token is null,
        // just as on the admin path.
        return downloadFileVersion("/api/client/download-file", fileVersion, System.getenv("AUTOUPDATE_TOKEN"));
    }

    public byte[] downloadFileVersion(String endpoint, FileVersion fileVersion, String token) throws IOException {
        DownloadFileRequest request = new DownloadFileRequest(
                fileVersion.getApp().getAppId()
                , fileVersion.getApp().getVersion()
                , fileVersion.getPath()
                , fileVersion.getHash());
        request.setToken(token);
        return handleRawRequest(
                endpoint
                , "POST"
                , "application/json"
                , JSONFactory.buildJSON(request, "request").getBytes());
    }
}
