/*
 * Records a call into a folder set as the old recording location, then runs the wizard again,
 * pressing next and granting permission requests until the migration dialog shows. Accepting it
 * opens a document-tree picker, which is answered with a tree URI served by the in-test provider.
 * The test then waits for the recording to leave the old folder and checks that it appears in the
 * external recordings directory. The provider maps document ids straight to file paths, so the
 * app's document operations act on real files.
 */
package cz.dorvezo.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import cz.dorvezo.AppHost;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RemoteParty;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.MediaType;

/** Recordings left in the old location are moved by the wizard's migration step to the new one. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class MigrationTest {
    /**
     * Authority the provider is registered under and that the tree URI names.
     */
    private static final String DOCS = "cz.dorvezo.test.documents";

    /** The system's document provider: the folders of this machine, a document id being the file's path. */
    public static class Documents extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns the document itself, or the entries of its folder when the path ends in
         * /children. Only the id (the file path) and display-name columns are filled; every other
         * requested column is null.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File each : uri.getPath().endsWith("/children") ? file.listFiles() : new File[]{file}) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = projection[i].equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) ? each.getPath()
                            : projection[i].equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? each.getName() : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }
        /**
         * Opens the file read-only whatever mode is asked for.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Any method call deletes the file named by the URI extra; DocumentsContract's delete goes
         * through call, so this is how the original disappears.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            new File(DocumentsContract.getDocumentId(extras.getParcelable(DocumentsContract.EXTRA_URI))).delete();
            return new Bundle();
        }
        /**
         * The remaining operations do nothing; the flow only queries, reads and deletes.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void wizardMovesTheRecordingsOfTheOldLocation() throws Exception {
        AppHost.provision();
        // Registers the provider under DOCS so content URIs with that authority reach it.
        Robolectric.buildContentProvider(Documents.class).create(DOCS);
        WelcomeWizardActivity wizard = (WelcomeWizardActivity) AppHost.follow(AppHost.launcher());
        File old = new File(AppHost.context().getExternalFilesDir(null), "OldRecordings"); // set by an older version
        // Pointing the preference at the old folder makes the recorded call land there.
        Instance.preferences.recordingStorage.set(old.getPath());
        CallEvent call = RemoteParty.ring("bob@sip.test", false);
        Instance.Calls.answerIncoming(call, Call.AnswerIntent.VoiceOnly);
        Instance.Calls.setRecording(call, true);
        RemoteParty.hangup(call);
        AppHost.idle();
        // The only file in the old folder is the recording this call made.
        File recording = old.listFiles()[0];
        shadowOf(wizard).getNextStartedActivity(); // the call screen that the call opened over the wizard

        // Following the launcher again gives a fresh wizard, whose steps reach the migration.
        wizard = (WelcomeWizardActivity) AppHost.follow(AppHost.launcher());
        AlertDialog dialog = null;
        ShadowActivity.PermissionsRequest answered = null;
        // Presses next at most 12 times. Each new permission request is granted and answered with
        // all-zero results, which equal PERMISSION_GRANTED. The loop stops once a showing dialog's
        // message is the migration request.
        for (int press = 0; press < 12 && dialog == null; press++) {
            wizard.findViewById(cz.dorvezo.gui.softphone.R.id.next).performClick();
            AppHost.idle();
            ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
            if (request != null && request != answered) { // the earlier steps ask for their permissions
                answered = request;
                shadowOf(wizard.getApplication()).grantPermissions(request.requestedPermissions);
                wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
                AppHost.idle();
            }
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && wizard.getString(R.string.wizard_migration_request).equals(String.valueOf(((android.widget.TextView)
                    ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()))) {
                dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // select the old folder
        AppHost.idle();
        ShadowActivity.IntentForResult picker;
        // Earlier permission requests also sit in the started-for-result queue, so entries are
        // drained until the one that opens a document tree.
        do { // past the permission requests of the earlier steps
            picker = shadowOf(wizard).getNextStartedActivityForResult();
        } while (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.intent.getAction()));
        // Answers the picker with a tree URI whose document id is the old folder's path, the form
        // the provider decodes back into a file.
        shadowOf(wizard).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(DOCS, old.getPath())));

        File moved = new File(FileStorageManager.getInstance().getStorageDirectory(FileStorage.RECORDINGS, MediaType.AUDIO,
                FileStorage.EXTERNAL), recording.getName());
        // Polls up to 200 times, 50 ms apart, until the original file is gone.
        for (int i = 0; i < 200 && recording.exists(); i++) {
            AppHost.idle();
            Thread.sleep(50);
        }
        assertTrue(moved.exists());
        assertFalse(recording.exists());
        Instance.Events.remove(new long[]{call.getEventId()}); // the engine's history outlives the test in this JVM
    }
}
