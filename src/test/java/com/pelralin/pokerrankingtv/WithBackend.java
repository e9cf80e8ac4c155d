package com.pelralin.pokerrankingtv;

import com.pelralin.pokerrankingtv.stubs.RankingBackend;
import com.pelralin.pokerrankingtv.stubs.TvHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Each test runs against a backend stand-in serving a fresh folder, and ends with the app closed. */
public abstract class WithBackend {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected RankingBackend backend;

    @Before public void startBackend() throws Exception {
        backend = RankingBackend.start(folder.getRoot());
    }

    /** Puts a file where the backend stand-in serves it: "<host>/<path>". */
    protected File serve(String path, byte[] data) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    @After public void stopBackend() {
        TvHost.closeAll();
        backend.close();
    }
}
