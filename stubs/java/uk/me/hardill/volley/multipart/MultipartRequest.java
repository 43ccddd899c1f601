/*
 * Writes each part under a random boundary into one multipart/form-data POST body and hands the
 * raw NetworkResponse to the listener.
 */
package uk.me.hardill.volley.multipart;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Stand-in for the Volley multipart request library (not served): POSTs its parts as multipart/form-data. */
public class MultipartRequest extends Request<NetworkResponse> {

    private final String boundary = "boundary-" + UUID.randomUUID();
    private final Map<String, String> headers;
    private final Response.Listener<NetworkResponse> listener;
    private final List<Part> parts = new ArrayList<>();

    public MultipartRequest(String url, Map<String, String> headers, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.headers = headers;
        this.listener = listener;
    }

    public void addPart(Part part) {
        parts.add(part);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Part part : parts) {
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.name + "\""
                    + (part.filename != null ? "; filename=\"" + part.filename + "\"" : "")
                    + (part.mimeType != null ? "\r\nContent-Type: " + part.mimeType : "") + "\r\n\r\n";
            byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
            body.write(headBytes, 0, headBytes.length);
            body.write(part.data, 0, part.data.length);
            body.write('\r');
            body.write('\n');
        }
        byte[] end = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        body.write(end, 0, end.length);
        return body.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    public abstract static class Part {
        final String name;
        final String mimeType;
        final String filename;
        final byte[] data;

        Part(String name, String mimeType, String filename, byte[] data) {
            this.name = name;
            this.mimeType = mimeType;
            this.filename = filename;
            this.data = data;
        }
    }

    public static class FormPart extends Part {
        public FormPart(String name, String value) {
            super(name, null, null, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static class FilePart extends Part {
        public FilePart(String name, String mimeType, String filename, byte[] data) {
            super(name, mimeType, filename, data);
        }
    }
}
