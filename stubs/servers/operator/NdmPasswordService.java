/*
 * Part of the stand-in for the operator's servers (see OperatorServers): the NDM server's change
 * password service, served with the configuration service (NdmServices) on its HTTPS port.
 * POST /chgpwd/chgpwd with the body "user;old password;buid;new password" (ChangePasswordActivity)
 * answers "100" when the old password is the subscriber's (the new one is stored in the Directory,
 * so the next NDM login needs it), "300" when it is not, "400" for a body it can't read.
 */
package operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

final class NdmPasswordService implements HttpHandler {
    private static final Logger LOG = Logger.getLogger("operator.ndm");

    private final Directory mDirectory;

    NdmPasswordService(Directory directory) {
        mDirectory = directory;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
        }
        byte[] out = change(new String(body.toByteArray(), StandardCharsets.UTF_8).split(";", -1))
                .getBytes(StandardCharsets.US_ASCII);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String change(String[] f) {
        if (f.length != 4 || f[3].isEmpty()) {
            return "400";
        }
        for (Directory.Subscriber s : mDirectory.all()) {
            if (f[0].equals(s.ndmUser) && f[2].equals(s.buid)) {
                if (!f[1].equals(s.ndmPassword)) {
                    LOG.info("password change for " + f[0] + " refused");
                    return "300";
                }
                s.ndmPassword = f[3];
                LOG.info("password of " + f[0] + " changed");
                return "100";
            }
        }
        return "300";
    }
}
