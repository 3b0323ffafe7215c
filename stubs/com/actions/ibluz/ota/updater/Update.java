/* Stand-in for the Actions iBluz SDK (not served): a firmware file, "<version>,<module number>\n<image>". */
package com.actions.ibluz.ota.updater;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Update {

    final byte[] data;
    final OnUpdateListener listener;
    final UpdatePartConfig partConfig;
    private final String[] header;

    private Update(byte[] data, OnUpdateListener listener, UpdatePartConfig partConfig) {
        this.data = data;
        this.listener = listener;
        this.partConfig = partConfig;
        header = header(data);
    }

    /** The version and module number that a firmware's first line names. */
    public static String[] header(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        String[] header = text.substring(0, Math.max(text.indexOf('\n'), 0)).split(",");
        if (header.length != 2) {
            throw new IllegalArgumentException("no firmware header");
        }
        return header;
    }

    public String getFileVersion() {
        return header[0];
    }

    public String getModuleNum() {
        return header[1];
    }

    public static class Builder {
        private String path;
        private OnUpdateListener listener;
        private UpdatePartConfig partConfig;

        public Builder addFirmware(String path) {
            this.path = path;
            return this;
        }

        public Builder listener(OnUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder partConfig(UpdatePartConfig partConfig) {
            this.partConfig = partConfig;
            return this;
        }

        public Update build() throws IOException {
            return new Update(Files.readAllBytes(Paths.get(path)), listener, partConfig);
        }
    }
}
