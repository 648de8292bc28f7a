package it.gardalio.flyerucimarche;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import newsstand.NewsstandServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CineflyerActivityTest {
    @Rule
    public TemporaryFolder edicola = new TemporaryFolder();
    private NewsstandServer newsstand;
    /**
     * This server answers only the list of issues, for failures NewsstandServer cannot produce; it
     * uses the same port, so a test uses one or the other.
     */
    private HttpServer listing;

    @After
    public void stopNewsstand() {
        if (newsstand != null) {
            newsstand.stop();
        }
        if (listing != null) {
            listing.stop(0);
        }
    }

    /** A newsstand whose list of issues is this answer; the caller starts it. */
    private HttpServer listing(String uscite) throws IOException {
        // The server is bound but not started, so the caller can add contexts first and then call
        // start.
        listing = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        listing.createContext("/edicola/WSA_Edicola.asmx/_getUscite", exchange -> {
            byte[] body = uscite.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return listing;
    }

    private static File flyer() {
        // The app is expected to write the flyer at this path and hand it to the viewer.
        return new File(Environment.getExternalStorageDirectory(), "it.gardalio.flyerucimarche/flyer.pdf");
    }

    private static void assertOpened(byte[] expected, Intent viewer) throws IOException {
        assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(flyer().getAbsolutePath(), viewer.getData().getPath());
        // The bytes on disk must match, not just the path.
        assertArrayEquals(expected, Files.readAllBytes(flyer().toPath()));
    }

    private static byte[] bundled() throws IOException {
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        return Files.readAllBytes(Paths.get("src/main/assets/flyer.pdf"));
    }

    private static String lastVer() {
        return AppHost.app().getSharedPreferences("flyerPrefs", Context.MODE_PRIVATE).getString("lastVer", null);
    }

    private byte[] serveIssue1059(long timestamp) throws IOException {
        byte[] bytes = "%PDF-1.4 uscita 1059".getBytes();
        File issue = edicola.newFile("1059.pdf");
        Files.write(issue.toPath(), bytes);
        // setLastModified takes milliseconds, and NewsstandServer divides by 1000, so 1700000000
        // is listed back as timestamp 1700000000, the value lastVer must hold after a download.
        issue.setLastModified(timestamp * 1000);
        newsstand = new NewsstandServer(edicola.getRoot());
        return bytes;
    }

    @Test
    public void startWithoutNewsstandOrPushServiceOpensBundledFlyer() throws IOException {
        // No server listens and no push service is installed.
        Intent viewer = AppHost.launch();

        assertOpened(bundled(), viewer);
        assertNull(lastVer());
        // This toast comes from the missing push service.
        assertEquals("Notifiche non supportate", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(AppHost.app()).getNextStartedService());
    }

    @Test
    public void newerIssueIsDownloadedRememberedAndOpened() throws IOException {
        byte[] served = serveIssue1059(1700000000L);

        Intent viewer = AppHost.launch();

        ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download in corso...", shadowOf(download).getMessage());
        assertOpened(served, viewer);
        // The issue's timestamp is stored as text once the download has completed.
        assertEquals("1700000000", lastVer());
    }

    @Test
    public void issueAlreadySeenIsNotDownloaded() throws IOException {
        serveIssue1059(1700000000L);
        // The value is committed before launch, so the activity sees the same timestamp as the
        // listed issue and keeps the bundled flyer.
        AppHost.app().getSharedPreferences("flyerPrefs", Context.MODE_PRIVATE).edit().putString("lastVer", "1700000000").commit();

        assertOpened(bundled(), AppHost.launch());
    }

    @Test
    public void downloadCutShortKeepsFlyerAndIssueUnseen() throws IOException {
        // The list promises an issue, but the content handler sends part of a PDF with no length
        // and then throws, so the client never gets a complete answer.
        listing("<uscite><uscita><timestamp>1700000000</timestamp></uscita></uscite>")
                .createContext("/edicola/getContent.ashx", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("%PDF-1.4 interrotto".getBytes());
            exchange.getResponseBody().flush();
            throw new IOException("connessione interrotta");
        });
        listing.start();

        assertOpened(bundled(), AppHost.launch());
        // A failed download must not mark the issue as seen.
        assertNull(lastVer());
    }

    @Test
    public void answerThatIsNotXmlOpensLocalFlyer() throws IOException {
        // The status is 200, but the body cannot be parsed as XML.
        listing("Servizio non disponibile").start();

        assertOpened(bundled(), AppHost.launch());
        assertNull(lastVer());
    }
}
