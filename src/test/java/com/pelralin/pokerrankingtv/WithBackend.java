package com.pelralin.pokerrankingtv;

import com.pelralin.pokerrankingtv.stubs.RankingBackend;
import com.pelralin.pokerrankingtv.stubs.TvHost;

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

    @After public void stopBackend() {
        TvHost.closeAll();
        backend.close();
    }
}
