// Stand-in for the 7moor customer-service SDK's MP3Recorder (com.moor.imkf, not served). The
// native MP3 encoder is not here: start creates the (empty) output file and no sound is taken.
package com.moor.imkf.mp3recorder;

import java.io.File;
import java.io.IOException;

public class MP3Recorder {
    private final File file;

    public MP3Recorder(File file) {
        this.file = file;
    }

    public void start() throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("cannot create " + file);
        }
    }

    public void stop() {
    }
}
