package jp.co.dalvozo.newsstand.app;

import crypto.BlowfishCipher;
import crypto.InitVector;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in tool, not app code: writes the app's encrypted settings file (assets/info.dat) in the
 * format ServerInfoStore reads, pointing the app at the local stand-in server.
 * Arguments: output path, server authority (host:port), book id, account, password.
 */
public final class InfoDatWriter {
    public static void main(String[] args) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<info version=\"2.0\">\n"
                + "  <server portNo=\"" + args[1].substring(args[1].lastIndexOf(':') + 1) + "\" account=\"" + args[3]
                + "\" password=\"" + args[4] + "\">" + args[1] + "</server>\n"
                + "  <bookId>" + args[2] + "</bookId>\n"
                + "  <hash enabled=\"false\"/>\n</info>\n";
        BlowfishCipher cipher = new BlowfishCipher(InitVector.of(new byte[8]), BlowfishCipher.Padding.PKCS5,
                new ServerInfoStore().deriveKey());
        try (OutputStream out = new FileOutputStream(args[0])) {
            out.write(cipher.encrypt(xml.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
