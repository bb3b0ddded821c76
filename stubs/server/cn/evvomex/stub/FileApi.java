/*
 * Stand-in back end: the file server's group-file upload in pieces, and downloads from a user's cloud files
 * (see StubServer).
 */
package cn.evvomex.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileApi {

    private final StubServer server;
    /** Uploads under way: "groupid/filename" to the bytes received so far. */
    public final Map<String, byte[]> uploads = new HashMap<>();
    /** Finished group files: "groupid/filename" to their content. */
    public final Map<String, byte[]> groupFiles = new LinkedHashMap<>();
    /** A user's cloud files: userid, name, content. */
    private final List<Map<String, String>> cloud = StubServer.seed("files.json");

    FileApi(StubServer server) {
        this.server = server;
        server.route("UploadGroupFile", this::uploadGroupFile);
        server.route("CancelGroupFileUpload", this::cancelGroupFileUpload);
        server.route("downFile", this::downFile);
    }

    /** One piece at "offset" of a file of "total" bytes; the last piece makes it a group file. */
    private Object uploadGroupFile(StubServer.Request request) {
        if (server.users.bySession(request.get("sessionid")) == null) {
            return StubServer.ret("nologin");
        }
        String key = request.get("groupid") + "/" + request.get("filename");
        byte[] have = uploads.getOrDefault(key, new byte[0]);
        long offset = request.getLong("offset");
        if (offset > have.length) {
            return StubServer.ret("offset");
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(have, 0, (int) offset);
        file.write(request.body, 0, request.body.length);
        if (file.size() >= request.getLong("total")) {
            uploads.remove(key);
            groupFiles.put(key, file.toByteArray());
        } else {
            uploads.put(key, file.toByteArray());
        }
        Map<String, String> reply = StubServer.ret("ok");
        reply.put("length", String.valueOf(file.size()));
        return reply;
    }

    /** Drops what an unfinished upload has sent. */
    private Object cancelGroupFileUpload(StubServer.Request request) {
        uploads.remove(request.get("groupid") + "/" + request.get("filename"));
        return StubServer.ret("ok");
    }

    /** A cloud file of the user from byte "start" on; an unknown file is not found. */
    private Object downFile(StubServer.Request request) {
        for (Map<String, String> file : cloud) {
            if (file.get("userid").equals(request.get("userid")) && file.get("name").equals(request.get("filename"))) {
                byte[] content = file.get("content").getBytes(StandardCharsets.UTF_8);
                return Arrays.copyOfRange(content, (int) Math.min(request.getLong("start"), content.length), content.length);
            }
        }
        return null;
    }
}
