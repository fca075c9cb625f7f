/*
 * Robolectric tests of the cloud-save flow as the engine drives it through CC_Android. They cover
 * signing in and out, saving and reading back, migrating an older app-state save, refusals and
 * conflicts between devices. Each test clears the CloudSave singleton and starts the game through
 * GameHost. It then checks files written under the app's files directory, flags in CCsettings and
 * exact log lines. Sign-in is completed by answering the activity the game starts for a result.
 */
package com.melvinor.smurfsandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.melvinor.smurfsandroid.CloudSave.CloudSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {
    /**
     * Counted to tell how many migration attempts ran: one at start-up and one per sign-in before
     * a migration succeeds.
     */
    private static final String MIGRATING = " **** Migrating from AppStateManager **** ";

    @Before
    public void freshCloudSave() throws Exception {
        // Clears the singleton's static instance by reflection, so each test builds a new
        // CloudSave instead of reusing state left by an earlier test.
        Field instance = CloudSave.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void logOutThenLogInThroughTheSignInActivity() {
        // The silent sign-in at start-up means the game is already logged in here.
        SmurfsAndroid activity = GameHost.start().get();
        assertTrue(CC_Android.fromNative_IsLoggedInToCloud());
        CC_Android.fromNative_CloudLogOut();
        // Runs posted work, so the sign-out has completed before the state is read.
        GameHost.idle();
        assertFalse(CC_Android.fromNative_IsLoggedInToCloud());

        CC_Android.fromNative_CloudLogIn();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result leaves the game signed out and shows the generic sign-in error
        // dialog.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertFalse(CC_Android.fromNative_IsLoggedInToCloud());
        assertEquals(activity.getString(R.string.signin_other_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        signIn(activity);
        assertTrue(CC_Android.fromNative_IsLoggedInToCloud());
    }

    @Test
    public void disabledCloudSaveSkipsTheSilentSignInOnResume() {
        // commit writes the option synchronously, before start-up reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE).edit()
                .putBoolean("DisableGameCenterCloudSave", true).commit();
        GameHost.start();
        assertFalse(CC_Android.fromNative_IsLoggedInToCloud());
    }

    @Test
    public void savedDataComesBackThroughLoadAndPreviewAndDeleteDropsTheLoadedCopy() throws IOException {
        SmurfsAndroid activity = GameHost.start().get();
        byte[] save = "village:42".getBytes();
        CC_Android.fromNative_SaveToCloudWithData(save);
        // Waits for the success line because the save completes in the background.
        GameHost.waitFor(() -> logged(CloudSave.TAG, "Successfully saved to Cloud."));

        CC_Android.fromNative_LoadCloudSave();
        File load = new File(activity.getFilesDir(), CloudSave.CLOUD_SAVE_LOAD_FILEPATH);
        // Load and preview each write the snapshot bytes to their own file, which appears once the
        // read finishes.
        GameHost.waitFor(load::exists);
        assertArrayEquals(save, Files.readAllBytes(load.toPath()));

        CC_Android.fromNative_PreviewCloudSave();
        File preview = new File(activity.getFilesDir(), CloudSave.CLOUD_SAVE_PREVIEW_FILEPATH);
        GameHost.waitFor(preview::exists);
        assertArrayEquals(save, Files.readAllBytes(preview.toPath()));

        CC_Android.fromNative_CloudSaveDeleteSaveGame();
        assertFalse(load.exists());
    }

    @Test
    public void firstSignInMigratesTheAppStateOnce() throws IOException {
        SmurfsAndroid activity = GameHost.start().get();
        GameHost.waitFor(() -> logged("MigrateTest", "Cloud Save Failure")); // the silent sign-in found no AppState
        File appState = new File(activity.getFilesDir(), "play_games/appstate_0.data");
        // Places an old-style save where the migration looks for it, after the start-up attempt
        // has already failed.
        appState.getParentFile().mkdirs();
        Files.write(appState.toPath(), "old save".getBytes());

        signIn(activity);
        // The flag is set once migration succeeds, and the load below shows that the old save
        // became the cloud save.
        GameHost.waitFor(() -> SmurfsAndroid.CCsettings.getBoolean("hasMigratedCloudSave", false));
        CC_Android.fromNative_LoadCloudSave();
        File load = new File(activity.getFilesDir(), CloudSave.CLOUD_SAVE_LOAD_FILEPATH);
        GameHost.waitFor(load::exists);
        assertArrayEquals("old save".getBytes(), Files.readAllBytes(load.toPath()));

        // The count stays at two: the start-up attempt plus the first sign-in's. A sign-in after a
        // successful migration therefore does not try again.
        signIn(activity);
        assertEquals(2, count(CloudSave.TAG, MIGRATING));
    }

    @Test
    public void silentSignInAtStartMigratesTheAppState() throws IOException {
        // The old save is written before the game starts, so the silent sign-in at start-up
        // migrates it without any explicit sign-in.
        File appState = new File(RuntimeEnvironment.getApplication().getFilesDir(), "play_games/appstate_0.data");
        appState.getParentFile().mkdirs();
        Files.write(appState.toPath(), "old save".getBytes());
        GameHost.start();
        GameHost.waitFor(() -> SmurfsAndroid.CCsettings.getBoolean("hasMigratedCloudSave", false));
    }

    @Test
    public void failedMigrationLeavesTheFlagUnsetAndIsTriedAgain() {
        SmurfsAndroid activity = GameHost.start().get();
        signIn(activity);
        // With no app-state file present the migration fails and the flag stays false, so the next
        // sign-in tries again.
        GameHost.waitFor(() -> logged("MigrateTest", "Cloud Save Failure"));
        GameHost.idle();
        assertFalse(SmurfsAndroid.CCsettings.getBoolean("hasMigratedCloudSave", false));

        signIn(activity);
        assertEquals(3, count(CloudSave.TAG, MIGRATING)); // at start, then at each sign-in
    }

    @Test
    public void lastCloudSaveDateIsRecorded() {
        GameHost.start();
        // A fresh start has no recorded date, so this check is false until the update has been
        // stored.
        assertFalse(CC_Android.fromNative_IsLastSave());
        CC_Android.fromNative_UpdateLastCloudSaveDate();
        GameHost.waitFor(CC_Android::fromNative_IsLastSave);
    }

    @Test
    public void cloudSaveRefusesEmptyDataWhileBusyAndWhenSignedOut() {
        ActivityController<SmurfsAndroid> controller = GameHost.start();
        CloudSave cloudSave = CloudSave.getInstance();
        assertFalse(cloudSave.save(new byte[0], false));

        CC_Android.fromNative_SaveToCloudWithData("a".getBytes());
        // While that save is still in flight, load, preview and a second save are each refused.
        assertFalse(cloudSave.load());
        assertFalse(cloudSave.preview());
        assertFalse(cloudSave.save("b".getBytes(), false));
        GameHost.waitFor(() -> logged(CloudSave.TAG, "Successfully saved to Cloud."));

        CC_Android.fromNative_CloudLogOut();
        GameHost.idle();
        // The refusals that follow come from the sign-out alone, with the client connected.
        controller.pause().stop().start().resume(); // the API client connects again
        assertFalse(cloudSave.load());
        assertFalse(cloudSave.preview());
        assertFalse(cloudSave.save("b".getBytes(), false));
    }

    @Test
    public void saveFailsWhenTheStoreRefusesTheCommit() {
        SmurfsAndroid activity = GameHost.start().get();
        // Waits until start-up has opened the snapshot, so the deletion below happens under an
        // open save.
        GameHost.waitFor(() -> CloudSave.getInstance().getLoadedSnapshot() != null);
        for (File stored : new File(activity.getFilesDir(), "play_games").listFiles()) {
            stored.delete(); // as another device deleting the save
        }
        CC_Android.fromNative_SaveToCloudWithData("village:42".getBytes());
        // The commit against the emptied store fails, so only the failure line is logged.
        GameHost.waitFor(() -> logged(CloudSave.TAG, "Could not save to Cloud."));
        assertFalse(logged(CloudSave.TAG, "Successfully saved to Cloud."));
    }

    @Test
    public void secondDeviceMakesAConflictThatIsPreviewedAndResolvedEitherWay() throws IOException {
        SmurfsAndroid activity = GameHost.start().get();
        GameHost.waitFor(() -> CloudSave.getInstance().getLoadedSnapshot() != null);
        conflict(activity, "game 1", "other device 1");
        // Previewing both sides writes the base bytes and the other device's bytes to separate
        // files and marks each side as previewed.
        CC_Android.fromNative_PreviewSnapshotConflictBase();
        CC_Android.fromNative_PreviewSnapshotConflictModified();
        assertTrue(CloudSave.getInstance().hasPreviewedBaseSnapshot() && CloudSave.getInstance().hasPreviewedModifiedSnapshot());
        assertEquals("game 1", read(activity, CloudSave.CLOUD_SAVE_CONFLICT_BASE_FILEPATH));
        assertEquals("other device 1", read(activity, CloudSave.CLOUD_SAVE_CONFLICT_CONFLICT_FILEPATH));
        CC_Android.fromNative_ResolveSnapshotConflictUsingModified();
        GameHost.waitFor(() -> logged(CloudSave.TAG, "Successfully resolved conflict using Modified Version"));
        // Resolving with the modified side makes the other device's data the saved game.
        assertEquals("other device 1", load(activity));

        // A second conflict checks that resolving with the base keeps this device's data.
        conflict(activity, "game 2", "other device 2");
        CC_Android.fromNative_ResolveSnapshotConflictUsingBase();
        GameHost.waitFor(() -> logged(CloudSave.TAG, "Successfully resolved conflict using Base Version"));
        assertEquals("game 2", load(activity));
    }

    // Another device opens the save, the game saves, then the other device commits what it opened.
    private static void conflict(SmurfsAndroid activity, String game, String other) {
        // Opens the same named snapshot the game uses, before the game saves, so the later commit
        // starts from an older copy.
        Snapshot opened = Games.Snapshots.open(activity.getApiClient(), "SmurfsAndroid-Cloud-Save", true).await().getSnapshot();
        long saves = count(CloudSave.TAG, "Successfully saved to Cloud.");
        CC_Android.fromNative_SaveToCloudWithData(game.getBytes());
        // Waits for one more success line than before, since earlier saves already logged the same
        // text.
        GameHost.waitFor(() -> count(CloudSave.TAG, "Successfully saved to Cloud.") > saves);
        opened.getSnapshotContents().writeBytes(other.getBytes());
        // Committing the older copy after the game's save leaves two versions, which the next load
        // finds in conflict.
        Games.Snapshots.commitAndClose(activity.getApiClient(), opened, new SnapshotMetadataChange.Builder().build());
        CC_Android.fromNative_cleanupOldSaves();
        CC_Android.fromNative_LoadCloudSave();
        // The conflict is ready once the load has written the other side's bytes to the conflict
        // file.
        GameHost.waitFor(() -> new File(activity.getFilesDir(), CloudSave.CLOUD_SAVE_CONFLICT_CONFLICT_FILEPATH).exists());
    }

    private static String load(SmurfsAndroid activity) throws IOException {
        // Deletes the previously loaded file first, so the wait below sees the file this load
        // writes and not an old one.
        CC_Android.fromNative_CloudSaveDeleteSaveGame();
        CC_Android.fromNative_LoadCloudSave();
        GameHost.waitFor(() -> new File(activity.getFilesDir(), CloudSave.CLOUD_SAVE_LOAD_FILEPATH).exists());
        return read(activity, CloudSave.CLOUD_SAVE_LOAD_FILEPATH);
    }

    private static String read(SmurfsAndroid activity, String name) throws IOException {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), name).toPath()));
    }

    private static void signIn(SmurfsAndroid activity) {
        CC_Android.fromNative_CloudLogIn();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answering with RESULT_OK and the intent itself completes the sign-in the game started.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, signIn);
    }

    private static long count(String tag, String msg) {
        // Matches whole messages, so lines that merely start with the text are not counted.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(msg)).count();
    }

    private static boolean logged(String tag, String msg) {
        return count(tag, msg) > 0;
    }
}
