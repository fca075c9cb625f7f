/*
 * Robolectric tests of the engine's platform services as reached through CC_Android and
 * MelvinorRenderer. They cover options in shared preferences, file access in storage and assets,
 * HTTP requests and downloads, digests and dates, and seeded random numbers. They also cover sound
 * effects and music, textures and the analytics event log. Network tests run a local HttpServer
 * that records each request and answers with a configurable status and body. Native callbacks are
 * captured through the shadows listed in @Config, and background work is awaited through GameHost
 * before asserting.
 */
package com.melvinor.smurfsandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;

import com.melvinor.smurfsandroid.Audio.AudioManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EngineDataTest {
    /**
     * Bound to a free loopback port by startServer and stopped after each test that started it.
     */
    private HttpServer server;
    /**
     * Copy-on-write because the server thread appends while the test thread polls and reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Body sent in reply to every request. The handler reads it per request, so a test replaces it
     * before sending when it needs other bytes.
     */
    private byte[] response = "line one\nline two".getBytes(StandardCharsets.US_ASCII);
    /**
     * HTTP status for every reply; setting 500 turns each request into a server error.
     */
    private int status = 200;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @After
    public void clearMusicSlots() {
        // The music slots are static and would carry a player into the next test.
        CC_Android.mMusics = new MediaPlayer[2];
        CC_Android.mMusicFiles = new String[2];
    }

    private String startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Each record is three lines: method and URI, User-Agent, then the body. The body is
            // decoded as ISO-8859-1 so every byte maps to exactly one char.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                    + exchange.getRequestHeaders().getFirst("User-Agent") + "\n"
                    + new String(body, StandardCharsets.ISO_8859_1));
            // A length of 0 selects chunked transfer, so the body can be written without declaring
            // its size.
            exchange.sendResponseHeaders(status, 0);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String str(byte[] bytes) { return new String(bytes, StandardCharsets.UTF_8); }

    @Test
    public void optionsAreStoredByTheTasksAndReadBack() {
        GameHost.start();
        CC_Android.fromNative_CCOptionsSetInt("level", 12);
        CC_Android.fromNative_CCOptionsSetBool("music", true);
        CC_Android.fromNative_CCOptionsSetString("name", "Papa");
        CC_Android.fromNative_CCOptionsSetLong("stamp", 1L << 40);
        // The setters store through background tasks, so the test waits until all four keys are
        // present before reading back.
        GameHost.waitFor(() -> SmurfsAndroid.CCsettings.getAll().size() == 4);
        assertEquals(12, CC_Android.fromNative_CCOptionsGetInt("level", 0));
        assertTrue(CC_Android.fromNative_CCOptionsGetBool("music", false));
        assertEquals("Papa", str(CC_Android.fromNative_CCOptionsGetString("name", "")));
        // 1L << 40 is beyond the int range, so the value comes back only if longs are kept at full
        // width.
        assertEquals(1L << 40, CC_Android.fromNative_CCOptionsGetLong("stamp", 0));
    }

    @Test
    public void floatOptionsAreStoredAndReadBack() {
        GameHost.start();
        CC_Android.fromNative_CCOptionsSetFloat("zoom", 1.75f);
        // A delta of zero demands the exact float back.
        assertEquals(1.75f, CC_Android.fromNative_CCOptionsGetFloat("zoom", 0.5f), 0f);
    }

    @Test
    public void missingOptionsAnswerTheDefaultAndNullBecomesAnEmptyCString() {
        GameHost.start();
        assertEquals(7, CC_Android.fromNative_CCOptionsGetInt("none", 7));
        // A null default for a missing key comes back as a single zero byte: an empty C string.
        assertArrayEquals(new byte[]{0}, CC_Android.fromNative_CCOptionsGetString("none", null));
        SmurfsAndroid.mDefaultSharedPreferences.edit().putString("pref_atlas_quality", "high").commit();
        assertEquals("high", str(CC_Android.fromNative_DefaultSharedPreferencesGetString("pref_atlas_quality", "low")));
        assertArrayEquals(new byte[]{0}, CC_Android.fromNative_DefaultSharedPreferencesGetString("none", null));
    }

    @Test
    public void filesAreWrittenReadSizedRenamedAndDeleted() {
        SmurfsAndroid activity = GameHost.start().get();
        // Writes only 5 of the 13 bytes, from offset 0, so the file holds "smurf".
        assertTrue(CC_Android.fromNative_fileWrite("save.dat", 0, 5, "smurf village".getBytes(StandardCharsets.US_ASCII)));
        assertTrue(CC_Android.fromNative_doesFileExist("save.dat", false));
        assertEquals(5, CC_Android.fromNative_fileGetSize("save.dat", false));
        assertEquals("smurf", str(CC_Android.fromNative_fileRead("save.dat", false)));
        // After the rename only the new name resolves, and it keeps the content.
        CC_Android.fromNative_fileRename("save.dat", "old.dat");
        assertFalse(CC_Android.fromNative_doesFileExist("save.dat", false));
        assertEquals("smurf", str(CC_Android.fromNative_fileRead("old.dat", false)));
        assertTrue(CC_Android.fromNative_fileDelete("old.dat"));
        assertFalse(new File(activity.getFilesDir(), "old.dat").exists());
    }

    @Test
    public void textGameFilesInTheAssetsAreRead() {
        GameHost.start();
        assertTrue(CC_Android.fromNative_doesFileExist("Webviews/Help.html", false));
        assertTrue(str(CC_Android.fromNative_fileRead("Webviews/Eula.html", false)).startsWith("<!DOCTYPE html>"));
    }

    @Test
    public void fileRulesPickTheStoreAnswerMissingFilesAndPlaceOffsetsAndAppends() throws Exception {
        SmurfsAndroid activity = GameHost.start().get();
        // Without a save extension or external the name is an asset path.
        CC_Android.fromNative_fileWrite("notes", 0, 2, "hi".getBytes(StandardCharsets.US_ASCII));
        // The write is not found under asset rules, yet the same name with the external flag set
        // reads back as written.
        assertFalse(CC_Android.fromNative_doesFileExist("notes", false));
        assertTrue(CC_Android.fromNative_doesFileExist("Textures/placeholder.png", false));
        // Size and a full read agree for the asset file.
        assertEquals(82, CC_Android.fromNative_fileGetSize("Textures/placeholder.png", false));
        assertEquals(82, CC_Android.fromNative_fileRead("Textures/placeholder.png", false).length);
        assertTrue(CC_Android.fromNative_doesFileExist("notes", true));
        assertEquals("hi", str(CC_Android.fromNative_fileRead("notes", true)));
        // Missing files answer -1 for size and null for read, in storage and in assets alike;
        // deleting one returns false.
        assertEquals(-1, CC_Android.fromNative_fileGetSize("gone.dat", false));
        assertEquals(-1, CC_Android.fromNative_fileGetSize("Textures/gone.png", false));
        assertNull(CC_Android.fromNative_fileRead("gone.dat", false));
        assertNull(CC_Android.fromNative_fileRead("Textures/gone.png", false));
        assertFalse(CC_Android.fromNative_fileDelete("gone.dat"));
        File saved = new File(activity.getCacheDir(), "shot.bin");
        // SaveFile and the Simple variants take a full path, here in the cache directory.
        assertTrue(CC_Android.fromNative_SaveFile(saved.getPath(), new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3}, CC_Android.fromNative_fileReadSimple(saved.getPath()));
        assertTrue(CC_Android.fromNative_fileDeleteSimple(saved.getPath()));
        assertNull(CC_Android.fromNative_fileReadSimple(saved.getPath()));
        // The parent directories of this path do not exist, since shot.bin was just deleted, so
        // SaveFile returns false.
        assertFalse(CC_Android.fromNative_SaveFile(new File(saved, "no/dir").getPath(), new byte[]{1}));
        // Writing "ab" at offset 3 pads bytes 0 to 2 with zeros. The append then adds the first
        // byte of "cd" at the end, giving "\0\0\0abc".
        CC_Android.fromNative_fileWrite("map.smurfmap", 3, 2, "ab".getBytes(StandardCharsets.US_ASCII));
        assertTrue(CC_Android.fromNative_fileAppend("map.smurfmap", 0, 1, "cd".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("\0\0\0abc", str(CC_Android.fromNative_fileRead("map.smurfmap", false)));
        // Writing at offset 1 replaces that one byte in place and keeps the rest of the file.
        CC_Android.fromNative_fileWrite("map.smurfmap", 1, 1, "Z".getBytes(StandardCharsets.US_ASCII));
        assertEquals("\0Z\0abc", str(CC_Android.fromNative_fileRead("map.smurfmap", false)));
    }

    @Test
    public void newRequestGetsTheQueryUrlFromTheServer() throws Exception {
        String base = startServer();
        GameHost.start();
        // The space in the query is percent-encoded on the wire, and the GET carries an empty
        // body.
        CC_Android.fromNative_NewRequest(base, base + "/news?lang=en&q=a b", 5);
        GameHost.waitFor(() -> !requests.isEmpty());
        assertEquals("GET /news?lang=en&q=a%20b\nSmurfs/1.46.0\n", requests.get(0));
    }

    @Test
    public void newRequestPostsTheLinkUpBodyAndUploadsTheMap() throws Exception {
        String base = startServer();
        SmurfsAndroid activity = GameHost.start().get();
        // Here the second argument is sent as the POST body.
        CC_Android.fromNative_NewRequest(base + "/link", "fb=1&ad=2", 28);
        GameHost.waitFor(() -> requests.size() == 1);
        assertEquals("POST /link\nSmurfs/1.46.0\nfb=1&ad=2", requests.get(0));
        Files.write(new File(activity.getFilesDir(), "default01.smurfmap").toPath(), "MAPDATA".getBytes());
        // Uploads default01.smurfmap as the multipart part named fnam, with the space in the path
        // percent-encoded.
        CC_Android.fromNative_NewRequest("unused", base + "/up load", 2);
        GameHost.waitFor(() -> requests.size() == 2);
        assertTrue(requests.get(1), requests.get(1).startsWith("POST /up%20load\nSmurfs/1.46.0\n"));
        assertTrue(requests.get(1), requests.get(1).matches("(?s).*name=\"fnam\".*\r\n\r\nMAPDATA\r\n.*"));
        Files.write(new File(activity.getFilesDir(), "adata.mkt").toPath(), "EVENTS".getBytes());
        // Likewise, adata.mkt goes up as the part named adata.
        CC_Android.fromNative_NewRequest("unused", base + "/analytics", 0);
        GameHost.waitFor(() -> requests.size() == 3);
        assertTrue(requests.get(2), requests.get(2).matches("(?s)POST /analytics\n.*name=\"adata\".*\r\n\r\nEVENTS\r\n.*"));
    }

    @Test
    @Config(shadows = NativeCalls.Url.class)
    public void serverErrorsAreReportedOnceAsFailures() throws Exception {
        // Every reply is a 500, so both requests fail.
        status = 500;
        String base = startServer();
        GameHost.start();
        NativeCalls.calls.clear();
        CC_Android.fromNative_NewRequest(base, base + "/news", 5);
        CC_Android.fromNative_NewRequest(base + "/link", "fb=1", 28);
        GameHost.waitFor(() -> requests.size() == 2);
        // The pause gives any extra callback time to arrive, so exactly one failure per request is
        // checked, not just the first.
        Thread.sleep(300);
        // Sorted because the two requests can finish in either order.
        assertEquals("[NewRequestServerCallback false 28, NewRequestServerCallback false 5]",
                NativeCalls.calls.stream().sorted().collect(Collectors.toList()).toString());
    }

    @Test
    public void downloadsRunInTheBackground() throws Exception {
        String base = startServer();
        GameHost.start();
        // URLRequest returns true while the fetch continues in the background.
        assertTrue(CC_Android.fromNative_URLRequest(base + "/first"));
        CC_Android.fromNative_LoadFromURL(base + "/raw", new byte[]{0});
        CC_Android.fromNative_LoadImageFromURL(base + "/banner.png");
        // Only the first line of each record is compared, since the three requests can arrive in
        // any order.
        GameHost.waitFor(() -> requests.stream().map(r -> r.split("\n")[0]).collect(Collectors.toSet())
                .containsAll(Arrays.asList("GET /first", "GET /raw", "GET /banner.png")));
    }

    @Test
    @Config(shadows = NativeCalls.Url.class)
    public void downloadsHandTheEngineTheBytesTheServerSentFetchedOnce() throws Exception {
        // The 0xFF byte checks that bytes outside ASCII reach the engine unchanged.
        response = new byte[]{'H', 'i', (byte) 0xFF, '!'};
        String base = startServer();
        GameHost.start();
        NativeCalls.calls.clear();
        CC_Android.fromNative_LoadFromURL(base + "/raw", new byte[]{0});
        GameHost.waitFor(() -> NativeCalls.calls.size() == 1);
        CC_Android.fromNative_LoadImageFromURL(base + "/banner.png");
        GameHost.waitFor(() -> NativeCalls.calls.size() == 2);
        // LoadFromURL's callback gets a trailing zero byte, while the banner's gets the raw bytes;
        // both report a length of 4.
        assertEquals("[NewRequestCallback Hi\u00FF!\0 4, LoadedBannerTextureCallback Hi\u00FF! 4]", NativeCalls.calls.toString());
        // The banner is requested from the server once, so its bytes are not fetched a second
        // time.
        assertEquals(1, requests.stream().filter(r -> r.startsWith("GET /banner.png")).count());
    }

    @Test
    public void withoutANetworkNothingIsSent() throws Exception {
        String base = startServer();
        SmurfsAndroid activity = GameHost.start().get();
        assertTrue(CC_Android.fromNative_IsConnected());
        assertTrue(CC_Android.fromNative_Connected());
        // Removing the active network makes both connectivity checks false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(CC_Android.fromNative_IsConnected());
        assertFalse(CC_Android.fromNative_Connected());
        CC_Android.fromNative_NewRequest(base, base + "/news", 5);
        CC_Android.fromNative_URLRequest(base + "/first");
        GameHost.idle();
        // Waits past idle, so any background request would have reached the server by now.
        Thread.sleep(300);
        assertEquals("[]", requests.toString());
    }

    @Test
    public void digestsDatesRandomAndUrlEncoding() {
        GameHost.start();
        // Lowercase hex MD5 digests of "hello" and of the empty string.
        assertEquals("5d41402abc4b2a76b9719d911017c592", str(CC_Android.fromNative_MD5String("hello")));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", str(CC_Android.fromNative_MD5String("")));
        // Only the first 5 bytes, "hello", are hashed, so the digest matches the one above.
        assertEquals("5d41402abc4b2a76b9719d911017c592",
                str(CC_Android.fromNative_MD5Data("hello world".getBytes(StandardCharsets.US_ASCII), 5)));
        // Built from the shadow clock and the default zone, so the expected ISO dates count from
        // the same day.
        LocalDate today = LocalDate.ofInstant(Instant.ofEpochMilli(ShadowSystem.currentTimeMillis()), ZoneId.systemDefault());
        assertEquals(today.plusDays(3).toString(), str(CC_Android.fromNative_GetDateString(3)));
        assertEquals(today.minusDays(7).toString(), str(CC_Android.fromNative_GetDateString(-7)));
        // Spaces become +, reserved characters are percent-encoded, and é becomes its two UTF-8
        // bytes, %C3%A9.
        assertEquals("a+b%26c%3Dd%2F%C3%A9", str(CC_Android.fromNative_EncodeURL("a b&c=d/é")));
    }

    @Test
    public void randomNumbersStayWithinMinAndBelowMaxAndFollowTheSeed() {
        GameHost.start();
        // Seed 42 makes the sequence repeatable, so reseeding must replay the same 200 values.
        CC_Android.fromNative_RandomSetSeed(42);
        int[] first = new int[200];
        for (int i = 0; i < first.length; i++) {
            first[i] = CC_Android.fromNative_RandomNextInt(3, 7);
        }
        // With min 3 and max 7, 200 draws cover exactly 3 to 6, so 7 is never drawn.
        assertEquals("[3, 4, 5, 6]", Arrays.toString(Arrays.stream(first).distinct().sorted().toArray()));
        CC_Android.fromNative_RandomSetSeed(42);
        for (int value : first) {
            assertEquals(value, CC_Android.fromNative_RandomNextInt(3, 7));
        }
        // Equal bounds return that bound.
        assertEquals(9, CC_Android.fromNative_RandomNextInt(9, 9));
    }

    @Test
    public void startEffectPlaysTheRegisteredSound() {
        // Gives every media source a 100 ms duration, so players can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        SmurfsAndroid activity = GameHost.start().get();
        assertTrue(CC_Android.fromNative_startEffect(1));
        // Playback starts on posted work, so the test idles before checking.
        GameHost.idle();
        assertTrue(CC_Android.fromNative_isEffectPlaying(1));
        assertTrue(activity.getAudioManager().isSoundPlayingWithResourceId(R.raw.tap));
    }

    @Test
    public void unknownKeysPlayNothingAndTheFirstRegistrationWins() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        AudioManager audio = GameHost.start().get().getAudioManager();
        CC_Android.fromNative_startEffect(7);
        GameHost.idle();
        assertFalse(CC_Android.fromNative_isEffectPlaying(7));
        // addSound returns false for key 0, which is already registered, and the earlier sound
        // keeps the key.
        assertFalse(audio.addSound(0, R.raw.tap));
        CC_Android.fromNative_startEffect(0);
        GameHost.idle();
        // Key 0 still plays plop, the sound it was first given.
        assertTrue(audio.isSoundPlayingWithResourceId(R.raw.plop));
        assertFalse(audio.isSoundPlayingWithResourceId(R.raw.tap));
    }

    @Test
    public void twoEffectsStartedInOneFrameBothPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        GameHost.start();
        CC_Android.fromNative_startEffect(1);
        CC_Android.fromNative_startEffect(0);
        GameHost.idle();
        // Both keys play, so starting a second effect in the same frame does not cancel the first.
        assertTrue(CC_Android.fromNative_isEffectPlaying(1));
        assertTrue(CC_Android.fromNative_isEffectPlaying(0));
    }

    @Test
    public void missingMusicAssetPreparesNoPlayer() {
        GameHost.start();
        ShadowLog.clear();
        // loadMusic still returns true while logging the missing asset. The name is looked up
        // under Music with the .ogg extension.
        assertTrue(CC_Android.fromNative_loadMusic(0, "gone.mp3"));
        assertTrue(ShadowLog.getLogsForTag("SmurfsAndroid").stream()
                .anyMatch(l -> l.msg.equals("Missing asset Music/gone.ogg")));
        // No player was prepared, so startMusic refuses.
        assertFalse(CC_Android.mMediaPlayerPrepared[0]);
        assertFalse(CC_Android.fromNative_startMusic(0));
    }

    @Test
    public void loadMusicPreparesTheMusicAssetAndStartsIt() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GameHost.start();
        assertTrue(CC_Android.fromNative_loadMusic(1, "theme.mp3"));
        GameHost.idle();
        assertTrue(CC_Android.mMediaPlayerPrepared[1]);
        assertTrue(CC_Android.fromNative_startMusic(1));
        assertTrue(CC_Android.fromNative_isMusicPlaying(1));
    }

    @Test
    public void stopMusicStopsSlotZero() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GameHost.start();
        CC_Android.fromNative_loadMusic(0, "theme.ogg");
        GameHost.idle();
        assertTrue(CC_Android.fromNative_startMusic(0));
        assertTrue(CC_Android.fromNative_stopMusic(0));
        assertFalse(CC_Android.fromNative_isMusicPlaying(0));
    }

    @Test
    public void loadingTheMusicThatPlaysAgainKeepsItPlaying() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GameHost.start();
        // new String makes the second name a different object with equal text, so this passes only
        // when names are compared by content.
        CC_Android.fromNative_loadMusic(1, new String("theme.ogg"));
        GameHost.idle();
        CC_Android.fromNative_startMusic(1);
        assertTrue(CC_Android.fromNative_loadMusic(1, new String("theme.ogg")));
        assertTrue(CC_Android.fromNative_isMusicPlaying(1));
    }

    @Test
    public void freeSoundReleasesTheMusicPlayers() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GameHost.start();
        CC_Android.fromNative_initSound(2, 2, true);
        CC_Android.fromNative_loadMusic(0, "theme.ogg");
        GameHost.idle();
        MediaPlayer music = CC_Android.mMusics[0];
        CC_Android.fromNative_freeSound();
        // END is the state a released MediaPlayer enters.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void loadTextureOfAnIdWithNoImageReturnsEmptyDimensions() {
        GameHost.start();
        assertArrayEquals(new int[6], MelvinorRenderer.fromNative_loadTexture("textures", 77, true));
    }

    @Test
    public void loadTextureDecodesTheAssetOfTheXmlIdAndTracksIt() {
        GameHost.start();
        int[] texture = MelvinorRenderer.fromNative_loadTexture("textures", 1, false);
        // Slots 0, 1, 4 and 5 hold 16 and slot 2 holds 1. Slot 3 is the handle later passed to
        // unloadTexture, and it must be positive.
        assertArrayEquals(new int[]{16, 16, 1, 16, 16}, new int[]{texture[0], texture[1], texture[2], texture[4], texture[5]});
        assertTrue(texture[3] > 0);
        // Unloading succeeds once; a second unload of the same handle returns false because it is
        // no longer tracked.
        assertTrue(MelvinorRenderer.fromNative_unloadTexture(texture[3]));
        assertFalse(MelvinorRenderer.fromNative_unloadTexture(texture[3]));
    }

    @Test
    public void answersLogsTheFinishedEventWithItsAttributes() {
        CC_Android.fromNative_Answers_BeginEvent("level_up");
        CC_Android.fromNative_Answers_PutCustomAttribute("level", 5);
        CC_Android.fromNative_Answers_PutCustomAttribute("coins", 12345678901L);
        CC_Android.fromNative_Answers_PutCustomAttribute("smurf", "Brainy");
        CC_Android.fromNative_Answers_EndEvent();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AnswersModule");
        // Attributes appear in insertion order in the logged JSON, and the long is written in
        // full.
        assertEquals("event level_up {\"level\":5,\"coins\":12345678901,\"smurf\":\"Brainy\"}", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void attributesOutsideAnEventAreRefused() {
        // The stray EndEvent and attribute only warn, so the next event is logged with no
        // attributes.
        CC_Android.fromNative_Answers_EndEvent();
        CC_Android.fromNative_Answers_PutCustomAttribute("stray", 1);
        CC_Android.fromNative_Answers_BeginEvent("shop");
        CC_Android.fromNative_Answers_EndEvent();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AnswersModule");
        assertEquals("event shop {}", logs.get(logs.size() - 1).msg);
    }
}
