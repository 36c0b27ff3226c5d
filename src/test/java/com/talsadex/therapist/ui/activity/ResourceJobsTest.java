/*
 * Robolectric tests that drive the resources tab end to end against a local stub server. Each test
 * first calls openResourcesTab, which resets in-memory state, signs in and selects the tab. A test
 * then walks the screens by taking the next started intent, starting it and handing its result
 * back by hand, as the system would. The server helper calls the same backend directly with the
 * app's session. It sets up changes "made elsewhere" (deletes, uploads, edits) and checks what the
 * app stored. Every call overwrites lastBody, which the assertions that follow read.
 */
package com.talsadex.therapist.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.google.android.material.tabs.TabLayout;
import com.talsadex.therapist.JobTest;
import com.talsadex.therapist.LocalServerApplication;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.model.ResourceMaterial;
import com.talsadex.therapist.ui.adapters.ResourcesListAdapter;
import com.talsadex.therapist.ui.customview.SearchSortView;
import com.talsadex.therapist.ui.fragment.ResourcesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The resources tab, its screens and their calls to the replacement backend. */
public class ResourceJobsTest extends JobTest {

    /**
     * Set by openResourcesTab; every other helper reads these, so that method must run first in
     * each test.
     */
    private HomeActivity home;
    /**
     * Kept so a test can drive Home's lifecycle itself, as the test that leaves the archive screen
     * early does.
     */
    private ActivityController<HomeActivity> homeController;
    private ResourcesFragment fragment;

    /** Signs in with the seeded account and opens the Resources tab. */
    private void openResourcesTab() throws Exception {
        // The usage data (list filter and sort) and the resource draft are held in memory across tests, as in
        // one process; each test starts as a fresh one (the screens here are finished, not destroyed).
        UsageDataManager.resetManager();
        // Clears the shared resource draft, so a create or edit form from an earlier test can't
        // leak into this one.
        com.talsadex.therapist.manager.ResourceManager.getSharedInstance().resetResourceMaterial();
        // FileProvider keeps its roots per authority for the process, and each test has its own data folder.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so access must be opened before it can be read.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Fills and submits the login form; the Home intent it starts is taken from the queue
        // below.
        Activity login = launchLauncher();
        type(login, R.id.activityLoginUsernameEditText, "therapist1@example.com");
        type(login, R.id.activityLoginPasswordEditText, "Passw0rd!");
        click(login, R.id.activityLoginButtonSignIn);
        // setup() takes Home through create, start and resume, so its views and fragments exist
        // once it returns.
        homeController = Robolectric.buildActivity(HomeActivity.class, nextStarted(login)).setup();
        home = homeController.get();
        idle();
        ((TabLayout) home.findViewById(R.id.homeTabLayout)).getTabAt(3).select();
        idle();
        // The tab puts ResourcesFragment into frame_container; the list helpers read views from
        // this fragment.
        fragment = (ResourcesFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Waits for the seeded list to load; this resource is in the default My Saved view, so its
        // presence shows the first fetch has landed.
        waitUntil(() -> names().contains("Walking plan"));
        // Sign-in may queue a second start of Home; the started-activity queue is drained so the next one is this test's.
        while (shadowOf(home).getNextStartedActivity() != null) {
            idle();
        }
    }

    /**
     * Looked up on each call, so it always gives the fragment's current list view.
     */
    private ListView list() {
        return fragment.getView().findViewById(R.id.fragment_resources_list_view);
    }

    private ResourcesListAdapter adapter() {
        // ListView wraps its adapter in a HeaderViewListAdapter when header views are added. The
        // resource adapter is unwrapped, so positions here count resources only, not header rows.
        return (ResourcesListAdapter) ((android.widget.HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
    }

    /**
     * Read fresh on each call, so the result reflects the current filter, sort and search. Tests
     * compare it before and after each change.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter().getCount(); i++) {
            names.add(((ResourceMaterial) adapter().getItem(i)).getName());
        }
        return names;
    }

    /** Taps the row of the named resource, through the row's own click listener. */
    private void tapRow(String name) {
        // Precondition: the name must be listed now; the row is found by its position in the
        // unwrapped adapter.
        int i = names().indexOf(name);
        // Builds a fresh row (convertView null) instead of the one on screen. The tap then goes
        // through the listener the adapter binds to the row, not through ListView item clicks.
        View row = adapter().getView(i, null, list());
        row.findViewById(R.id.resource_relative_layout).performClick();
        // Lets the work the tap posted (a started screen or a changed mark) run before the caller
        // looks.
        idle();
    }

    @Test
    public void libraryFiltersSortsAndSearches() throws Exception {
        openResourcesTab();
        // Captured before any search, to show later that a too-short query leaves the list as it
        // was.
        List<String> saved = names();
        assertTrue(saved.contains("Ankle taping sheet"));
        // The default view shows only the signed-in therapist's saved resources.
        assertFalse("another therapist's resource is not in My Saved", saved.contains("Balance drills"));

        androidx.appcompat.widget.SearchView search = fragment.getView().findViewById(R.id.view_search);
        // setQuery with submit false filters as typing would. Two characters leave the list
        // unchanged, while three ("tap") narrow it to one match.
        search.setQuery("ta", false);
        idle();
        assertEquals("two letters don't search", saved, names());
        search.setQuery("tap", false);
        idle();
        assertEquals(List.of("Ankle taping sheet"), names());
        // The query is cleared before sorting so the sort checks see the whole filtered list.
        search.setQuery("", false);
        idle();

        // The sort button shows the options list in the fragment; its positions are the filter and
        // sort choices.
        click(home, R.id.view_button_sort);
        ListView options = fragment.getView().findViewById(R.id.sortResourcesListView);
        // performItemClick with a null view works by position only. Switching to My Clinic fetches
        // another list, hence the wait.
        options.performItemClick(null, 2, 0); // My Clinic
        waitUntil(() -> names().contains("Balance drills"));
        assertFalse("not shared with the clinic", names().contains("Ankle taping sheet"));
        // Position 6 sorts by name descending; no fetch is needed, so a single idle is enough.
        options.performItemClick(null, 6, 0); // Name (Z-A)
        idle();
        // Copies the shown order and sorts it with String.compareTo reversed. This matches only if
        // the app sorts the same case-sensitive way, e.g. "a..." after "B..." in this order.
        List<String> sorted = new ArrayList<>(names());
        sorted.sort(java.util.Comparator.reverseOrder());
        assertEquals(sorted, names());
    }

    @Test
    public void archiveDeletesLocallyOnlyWhatTheServerDeleted() throws Exception {
        openResourcesTab();
        // Someone removed this one on the server meanwhile, so its DELETE answers 404.
        assertEquals(204, server("DELETE", "/resource-materials/res-h2-gone", null, null));
        // Archive mode turns row taps into marks; with nothing marked, the delete button stays
        // disabled.
        shadowOf(home).clickMenuItem(R.id.menu_archive);
        assertFalse("nothing marked, nothing to delete", home.findViewById(R.id.fragment_resources_delete_button).isEnabled());
        tapRow("Old posture leaflet");
        tapRow("Retired stretching poster");
        click(home, R.id.fragment_resources_delete_button);
        // Confirms the deletion dialog; the DELETE calls go out after this.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row leaves the list once its DELETE succeeds.
        waitUntil(() -> !names().contains("Old posture leaflet"));
        // The server no longer has the leaflet, so the app deleted it remotely and not just from
        // its list.
        assertEquals(404, server("GET", "/resource-materials/res-h2-old", null, null));
        // A failed DELETE keeps the row, so the list matches what the server actually removed.
        assertTrue("its delete failed, so it stays", names().contains("Retired stretching poster"));
    }

    @Test
    public void archiveLeftBeforeTheServerAnswersEndsQuietly() throws Exception {
        openResourcesTab();
        shadowOf(home).clickMenuItem(R.id.menu_archive);
        tapRow("Spring clinic flyer");
        click(home, R.id.fragment_resources_delete_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs one main-looper task only, so the deletions are started but no answer is handled
        // yet.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the deletions are sent
        // Pause, stop and destroy in order, as the system would when the screen is left.
        homeController.pause().stop().destroy(); // and the screen is left before the server answers
        // Lets the in-flight calls finish and their answers arrive after Home is gone. The test
        // fails if handling them throws.
        waitForBackgroundWork();
        // The delete still reached the server even though no screen was left to show it.
        assertEquals(404, server("GET", "/resource-materials/res-h21-flyer", null, null));
    }

    @Test
    public void viewOpensEachMedium() throws Exception {
        openResourcesTab();
        // The video and PDF bytes are kept to compare with what the screens later hand out.
        byte[] video = video();
        byte[] pdf = pdf();
        upload("res-h3-video", "squat-demo", video, "video/mp4");
        // The thumbnail is a 64x64 PNG uploaded under the same video resource.
        upload("res-h3-video", "squat-thumb", Files.readAllBytes(png(64, 64).toPath()), "image/png");
        // The name has spaces and parentheses, which upload must encode into the path.
        upload("res-h3-pdf", "Home plan (v2).pdf", pdf, "application/pdf");

        tapRow("Squat demo");
        // The row tap started the description screen; it is started here from the queued intent.
        Activity description = start(nextStarted(home));
        assertEquals("Squat demo", ((TextView) description.findViewById(R.id.resource_description_text_name)).getText().toString());
        // Tapping the instructions opens a text viewer that carries the resource's text in its
        // extras.
        click(description, R.id.resource_description_text_instructions);
        Intent text = nextStarted(description);
        assertEquals(ViewTextActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("Keep your heels down.", text.getStringExtra("text"));
        click(description, R.id.resource_description_image);
        Intent image = nextStarted(description);
        assertEquals(ViewImageActivity.class.getName(), image.getComponent().getClassName());
        // The image extra is a URL the server serves, so the thumbnail was stored and linked.
        assertEquals(200, server("GET", image.getStringExtra("image"), null, null));
        click(description, R.id.resource_description_button_media);
        Intent player = nextStarted(description);
        assertEquals(ViewVideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(200, server("GET", player.getStringExtra("video"), null, null));
        // ISO-8859-1 maps each byte to one char, so the body's length equals the byte count of the
        // video.
        assertEquals(video.length, lastBody.length());
        description.finish();

        tapRow("Home exercise plan");
        description = start(nextStarted(home));
        click(description, R.id.resource_description_button_media);
        // A PDF is handed to other apps through a chooser, whose EXTRA_INTENT holds the actual
        // view intent.
        Intent chooser = nextStarted(description);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // Reads through the content URI and compares byte for byte with the uploaded PDF.
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertTrue(java.util.Arrays.equals(pdf, in.readAllBytes()));
        }
        description.finish();

        tapRow("Ankle taping sheet");
        description = start(nextStarted(home));
        click(description, R.id.resource_description_image);
        // With no thumbnail, tapping the image starts nothing.
        assertEquals("no thumbnail, nothing to enlarge", null, shadowOf(description).getNextStartedActivity());
        click(description, R.id.resource_description_button_media);
        Activity web = start(nextStarted(description));
        // A link resource opens an in-app web view that loads the stored URL.
        assertEquals("http://www.example.org/ankle-taping",
                shadowOf((WebView) web.findViewById(R.id.resource_webview)).getLastLoadedUrl());
    }

    @Test
    public void createPdfResourceWithThumbnailPrivateToAPatient() throws Exception {
        openResourcesTab();
        Activity create = openCreateScreen();
        // Create is enabled only once name, description and media content are all present.
        assertFalse("a fresh form, no Create", create.findViewById(R.id.create_resource_button_create).isEnabled());
        type(create, R.id.create_resource_edittext_resource_name, "Plan");
        type(create, R.id.create_resource_edittext_resource_description, "Plan");
        assertFalse("no content yet, no Create", create.findViewById(R.id.create_resource_button_create).isEnabled());

        // The name has spaces and parentheses; the server must keep it unchanged as mediaName.
        File pdf = new File(app.getCacheDir(), "Exercise plan (1).pdf");
        Files.write(pdf.toPath(), pdf());
        click(create, R.id.create_resource_button_pdf);
        Intent picker = nextStarted(create);
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(app, "com.talsadex.alignessentials.provider", pdf)));
        idle();
        // After picking, the app opens the PDF through a chooser for a preview. Returning from it
        // shows a dialog, whose positive button accepts the file.
        Intent viewer = nextStarted(create);
        assertEquals(Intent.ACTION_VIEW, ((Intent) viewer.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(create).receiveResult(viewer, Activity.RESULT_OK, null);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        click(create, R.id.create_resource_button_thumbnail);
        // The thumbnail button starts the camera screen. Its result intent carries a file path,
        // whose bytes are saved to compare with the upload.
        Intent camera = nextStarted(create);
        Activity shot = start(camera);
        byte[] thumbnail = Files.readAllBytes(new File(shadowOf(shot).getResultIntent().getData().getPath()).toPath());
        shadowOf(create).receiveResult(camera, shadowOf(shot).getResultCode(), shadowOf(shot).getResultIntent());
        idle();

        click(create, R.id.create_resource_switch_private);
        // Turning on Private opens the patient chooser, which loads episodes before a row can be
        // tapped.
        Intent chooser = nextStarted(create);
        Activity patients = start(chooser);
        ListView episodes = patients.findViewById(R.id.private_exercise_listView);
        waitUntil(() -> episodes.getAdapter() != null && indexOfPatient(episodes, "Carla") >= 0);
        episodes.getAdapter().getView(indexOfPatient(episodes, "Carla"), null, episodes)
                .findViewById(R.id.homepatients_relativelayout).performClick();
        shadowOf(create).receiveResult(chooser, shadowOf(patients).getResultCode(), shadowOf(patients).getResultIntent());
        idle();
        String name = ((TextView) create.findViewById(R.id.create_resource_edittext_resource_name)).getText().toString();
        // Choosing a patient renames the resource with the patient's name and a "- (" suffix that
        // follows it.
        assertTrue(name, name.startsWith("Carla Diaz - ("));
        // A private resource is created and assigned at once, so the button label changes to
        // match.
        assertEquals(create.getString(R.string.resource_create_and_assign),
                ((TextView) create.findViewById(R.id.create_resource_button_create)).getText().toString());

        click(create, R.id.create_resource_button_create);
        Intent processingIntent = nextStarted(create);
        Activity processing = start(processingIntent);
        TextView title = processing.findViewById(R.id.create_resource_title_textview);
        // The processing screen's title changes to the created-and-assigned text when both calls
        // succeed.
        waitUntil(() -> title.getText().toString().equals(processing.getString(R.string.resource_created_and_assigned_textview)));

        com.google.gson.JsonObject saved = serverResource(name);
        assertEquals("application/pdf", saved.get("mediaType").getAsString());
        assertEquals("Exercise plan (1).pdf", saved.get("mediaName").getAsString());
        assertTrue(saved.get("privateFlag").getAsBoolean());
        assertEquals("pat-3", saved.getAsJsonObject("patient").get("id").getAsString());
        // The stored URLs have no scheme, so "https:" is put in front; server() then treats them
        // as absolute and fetches them as-is.
        assertEquals(200, server("GET", "https:" + saved.get("mediaUrl").getAsString(), null, null));
        assertEquals(new String(pdf(), StandardCharsets.ISO_8859_1), lastBody);
        assertEquals(200, server("GET", "https:" + saved.get("thumbnailUrl").getAsString(), null, null));
        assertEquals(new String(thumbnail, StandardCharsets.ISO_8859_1), lastBody);
        // Assigned to Carla's episode: a second assignment is refused.
        assertEquals(400, server("POST", "/clinics/clinic-1/episodes/ep-3/episode-resource-materials",
                ("{\"resourceMaterial\":{\"id\":\"" + saved.get("id").getAsString() + "\"}}").getBytes(), "application/json"));

        click(processing, R.id.create_resource_close_button);
        Intent description = nextStarted(processing);
        // Close opens the new resource's description screen, keyed by the server's id.
        assertEquals(saved.get("id").getAsString(), description.getStringExtra("resource_id"));
        // Back in the library (results passed up as the system would), the new resource is listed.
        shadowOf(create).receiveResult(processingIntent, shadowOf(processing).getResultCode(), shadowOf(processing).getResultIntent());
        // The create screen's result reaches Home's fragment, which refetches the list.
        shadowOf(home).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        View loading = fragment.getView().findViewById(R.id.fragmentResourcesLoadingIndicatorView);
        // Waiting for the loading indicator too makes sure the fetch has finished, not just that
        // the row was added locally.
        waitUntil(() -> names().contains(name) && loading.getVisibility() != View.VISIBLE); // the server's list stored too
    }

    @Test
    public void enterAWebLinkPreviewItAndUseIt() throws Exception {
        openResourcesTab();
        Activity create = openCreateScreen();
        click(create, R.id.create_resource_button_link);
        Intent linkIntent = nextStarted(create);
        Activity link = start(linkIntent);
        // Continue stays disabled for empty input and for input that is only spaces.
        assertFalse("nothing typed, no Continue", link.findViewById(R.id.enter_web_link_button_continue).isEnabled());
        type(link, R.id.enter_web_link_edittext, "   ");
        assertFalse("blank, no Continue", link.findViewById(R.id.enter_web_link_button_continue).isEnabled());
        type(link, R.id.enter_web_link_edittext, " www.example.org/shoulder ");
        click(link, R.id.enter_web_link_button_continue);
        Intent previewIntent = nextStarted(link);
        Activity preview = start(previewIntent);
        assertEquals("https://www.example.org/shoulder",
                shadowOf((WebView) preview.findViewById(R.id.resource_webview)).getLastLoadedUrl());
        click(preview, R.id.enter_web_link_button_use_link);
        // Results go back innermost first: preview to link screen, then link screen to create.
        shadowOf(link).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        idle();
        shadowOf(create).receiveResult(linkIntent, shadowOf(link).getResultCode(), shadowOf(link).getResultIntent());
        idle();
        assertEquals(create.getString(R.string.label_link), ((TextView) create.findViewById(R.id.create_resource_media_label)).getText().toString());
        click(create, R.id.create_resource_button_media);
        Intent view = nextStarted(create);
        // The create screen keeps the trimmed text without the added scheme, and its own view flag
        // marks it as a web link.
        assertEquals("www.example.org/shoulder", view.getStringExtra("resource_url"));
        assertTrue(view.getBooleanExtra("viewWebLink", false));
    }

    @Test
    public void thumbnailWhoseUploadFailedIsRetriedOnCreate() throws Exception {
        openResourcesTab();
        Activity create = openCreateScreen();
        enterLink(create, "https://www.example.org/elbow");
        type(create, R.id.create_resource_edittext_resource_name, "Elbow brace guide");
        type(create, R.id.create_resource_edittext_resource_description, "Wearing the brace");

        // The server can't be reached while the thumbnail is taken, so its upload fails.
        com.talsadex.therapist.manager.APIManager api = com.talsadex.therapist.manager.APIManager.getSharedAPIManager();
        String base = api.getUserAPIBase();
        // Port 1 on loopback refuses connections, so the thumbnail upload fails while this base is
        // set.
        api.setUserAPIBase("https://127.0.0.1:1");
        click(create, R.id.create_resource_button_thumbnail);
        Intent camera = nextStarted(create);
        Activity shot = start(camera);
        byte[] thumbnail = Files.readAllBytes(new File(shadowOf(shot).getResultIntent().getData().getPath()).toPath());
        shadowOf(create).receiveResult(camera, shadowOf(shot).getResultCode(), shadowOf(shot).getResultIntent());
        waitUntil(() -> com.talsadex.therapist.manager.ResourceManager.getSharedInstance().getMediaStatus("resourceThumbnail")
                == com.talsadex.therapist.model.MediaTracker.MediaUploadStatus.FAILED);
        // The base is restored before Create, so the retry on Create can reach the server.
        api.setUserAPIBase(base);

        click(create, R.id.create_resource_button_create);
        Activity processing = start(nextStarted(create));
        TextView title = processing.findViewById(R.id.create_resource_title_textview);
        // No patient is chosen, so the done text is the plain created text.
        waitUntil(() -> title.getText().toString().equals(processing.getString(R.string.resource_created_text)));
        com.google.gson.JsonObject saved = serverResource("Elbow brace guide");
        assertEquals("https://www.example.org/elbow", saved.get("url").getAsString());
        // The thumbnail is on the server, so Create uploaded it again after the earlier failure.
        assertEquals(200, server("GET", "https:" + saved.get("thumbnailUrl").getAsString(), null, null));
        assertEquals(new String(thumbnail, StandardCharsets.ISO_8859_1), lastBody);
    }

    @Test
    public void videoThumbnailFromAFrameOrTheCamera() throws Exception {
        openResourcesTab();
        Activity create = openCreateScreen();
        // The video screen hands back its cropped video; here the video is made by ffmpeg and handed in as its result.
        click(create, R.id.create_resource_button_video);
        Intent recorder = nextStarted(create);
        // The file path comes from the recorder intent's directory and tag extras (extra names as
        // the app reads them), under the files folder.
        File video = new File(app.getFilesDir() + recorder.getStringExtra("vidoe_directory"), recorder.getStringExtra("video_tag") + ".mp4");
        video.getParentFile().mkdirs();
        byte[] videoBytes = video();
        Files.write(video.toPath(), videoBytes);
        // The result's data is a plain path URI; both flags false mark a picked, not captured,
        // video kept uncropped.
        shadowOf(create).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse(video.getPath()))
                .putExtra("isCaptured", false).putExtra("isAspectFit", false));
        idle();
        // The media label switches to Video once the result is handled.
        assertEquals(create.getString(R.string.label_video), ((TextView) create.findViewById(R.id.create_resource_media_label)).getText().toString());

        click(create, R.id.create_resource_edittext_resource_video_instructions);
        Intent instructionsIntent = nextStarted(create);
        Activity instructions = start(instructionsIntent);
        type(instructions, R.id.instructions_edittext, "Film from the side.");
        // Done finishes the instructions screen with the typed text, which is then handed back to
        // create.
        click(instructions, R.id.instructions_done_button);
        shadowOf(create).receiveResult(instructionsIntent, shadowOf(instructions).getResultCode(), shadowOf(instructions).getResultIntent());
        idle();

        // The camera instead of a frame: its picture comes back as the choice.
        click(create, R.id.create_resource_button_thumbnail);
        Intent captureIntent = nextStarted(create);
        // The capture screen gets the video's path to pull frames from.
        assertEquals(video.getPath(), captureIntent.getStringExtra("video_path"));
        ResourceThumbnailCaptureActivity capture = (ResourceThumbnailCaptureActivity) start(captureIntent);
        click(capture, R.id.resource_thumbnail_text_use_camera);
        Intent cameraIntent = nextStarted(capture);
        Activity camera = start(cameraIntent);
        // The camera's picture is handed to the capture screen, which finishes and passes the same
        // URI on as its own result.
        shadowOf(capture).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        idle();
        assertTrue(capture.isFinishing());
        assertEquals(shadowOf(camera).getResultIntent().getData(), shadowOf(capture).getResultIntent().getData());

        // Closed without a choice: nothing comes back.
        capture = (ResourceThumbnailCaptureActivity) start(captureIntent);
        click(capture, R.id.resource_thumbnail_close_button);
        // Closing without a choice gives RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());

        // A frame of the video: twenty stills are taken through the metadata retriever, the first is selected.
        capture = (ResourceThumbnailCaptureActivity) start(captureIntent);
        android.widget.RelativeLayout stills = capture.findViewById(R.id.resource_thumbnail_relative_layout);
        ResourceThumbnailCaptureActivity frames = capture;
        // The layout holds 21 children once the twenty stills are in. The wait also needs Select
        // enabled and a real bitmap in the selected-still view, since these are filled in
        // asynchronously.
        waitUntil(() -> stills.getChildCount() == 21 && frames.findViewById(R.id.resource_thumbnail_button_select).isEnabled()
                && ((android.widget.ImageView) frames.findViewById(R.id.resource_thumbnail_selected_still)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) frames.findViewById(R.id.resource_thumbnail_selected_still)).getDrawable()).getBitmap() != null);
        click(capture, R.id.resource_thumbnail_button_select);
        Intent useIntent = nextStarted(capture);
        // Select opens a screen to confirm the frame; its Use button finishes it with the frame
        // file.
        Activity use = start(useIntent);
        click(use, R.id.use_image_button);
        shadowOf(capture).receiveResult(useIntent, shadowOf(use).getResultCode(), shadowOf(use).getResultIntent());
        idle();
        File frame = new File(shadowOf(capture).getResultIntent().getData().getPath());
        Bitmap still = android.graphics.BitmapFactory.decodeFile(frame.getPath());
        // The ffmpeg video is 320x240, so a full-width frame is 320 pixels wide.
        assertEquals("a frame of the 320x240 video", 320, still.getWidth());
        byte[] thumbnail = Files.readAllBytes(frame.toPath());
        shadowOf(create).receiveResult(captureIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        idle();

        type(create, R.id.create_resource_edittext_resource_name, "Lunge demo");
        type(create, R.id.create_resource_edittext_resource_description, "Forward lunge");
        click(create, R.id.create_resource_button_create);
        Activity processing = start(nextStarted(create));
        TextView title = processing.findViewById(R.id.create_resource_title_textview);
        waitUntil(() -> title.getText().toString().equals(processing.getString(R.string.resource_created_text)));
        com.google.gson.JsonObject saved = serverResource("Lunge demo");
        assertEquals("video/mp4", saved.get("mediaType").getAsString());
        // videoText carries the instructions typed on the instructions screen.
        assertEquals("Film from the side.", saved.get("videoText").getAsString());
        assertEquals(200, server("GET", "https:" + saved.get("mediaUrl").getAsString(), null, null));
        // Compared by length, since the ISO-8859-1 body has one char per byte.
        assertEquals(videoBytes.length, lastBody.length());
        assertEquals(200, server("GET", "https:" + saved.get("thumbnailUrl").getAsString(), null, null));
        assertEquals(new String(thumbnail, StandardCharsets.ISO_8859_1), lastBody);
    }

    /** Link button, URL typed, page previewed and used; each result handed back. */
    private void enterLink(Activity create, String url) throws Exception {
        click(create, R.id.create_resource_button_link);
        Intent linkIntent = nextStarted(create);
        Activity link = start(linkIntent);
        type(link, R.id.enter_web_link_edittext, url);
        click(link, R.id.enter_web_link_button_continue);
        Intent previewIntent = nextStarted(link);
        Activity preview = start(previewIntent);
        click(preview, R.id.enter_web_link_button_use_link);
        // Results go back innermost first, each followed by idle so the handler runs before the
        // next hand-off.
        shadowOf(link).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        idle();
        shadowOf(create).receiveResult(linkIntent, shadowOf(link).getResultCode(), shadowOf(link).getResultIntent());
        idle();
    }

    @Test
    public void editOwnResourceAndRefetchWhenOutOfDate() throws Exception {
        openResourcesTab();
        tapRow("Hip stretch card");
        Activity description = start(nextStarted(home));
        Activity edit = openEdit(description);
        type(edit, R.id.create_resource_edittext_resource_name, "");
        // Save is disabled while the name is empty.
        assertFalse("no name, no save", edit.findViewById(R.id.create_resource_button_create).isEnabled());
        type(edit, R.id.create_resource_edittext_resource_name, "Hip stretch card (2024)");
        save(edit, description, R.string.resource_saved_text);
        assertEquals("Hip stretch card (2024)", ((TextView) description.findViewById(R.id.resource_description_text_name)).getText().toString());
        // serverResource throws if no resource has this name, so the call itself checks the rename
        // reached the server.
        serverResource("Hip stretch card (2024)");

        // Edited elsewhere meanwhile: the save is refused as out of date and the screen shows the server's copy.
        assertEquals(200, server("PUT", "/resource-materials/res-h5-hip", ("{\"name\":\"Hip stretches\",\"edited\":"
                + (System.currentTimeMillis() + 60000) + "}").getBytes(), "application/json"));
        edit = openEdit(description);
        type(edit, R.id.create_resource_edittext_resource_description, "Mine");
        click(edit, R.id.create_resource_button_create);
        Activity processing = start(nextStarted(edit));
        // The refusal shows a dialog on the processing screen; the wait ends once it is showing.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(processing.getString(R.string.resource_out_of_date_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After OK, each screen's result is passed back, and the description reloads the server's
        // copy.
        passResult(processing, edit);
        passResult(edit, description);
        TextView name = description.findViewById(R.id.resource_description_text_name);
        waitUntil(() -> name.getText().toString().equals("Hip stretches"));
    }

    private Activity openEdit(Activity description) throws Exception {
        // Clears earlier dialogs so getLatestAlertDialog later sees only this edit's.
        ShadowAlertDialog.reset();
        shadowOf(description).clickMenuItem(R.id.menu_resource_edit);
        Intent edit = nextStarted(description);
        // The edit menu opens the same create screen in edit mode, where the main button reads
        // Save.
        assertTrue(edit.getBooleanExtra("in_edit_mode", false));
        Activity activity = start(edit);
        assertEquals(activity.getString(R.string.label_save), ((TextView) activity.findViewById(R.id.create_resource_button_create)).getText().toString());
        return activity;
    }

    /** Taps Save and closes the processing screen once it reports; each screen's result goes back to its caller. */
    private void save(Activity edit, Activity description, int doneText) throws Exception {
        click(edit, R.id.create_resource_button_create);
        Activity processing = start(nextStarted(edit));
        TextView title = processing.findViewById(R.id.create_resource_title_textview);
        // doneText is the string resource the processing title must show once the save succeeds.
        waitUntil(() -> title.getText().toString().equals(processing.getString(doneText)));
        click(processing, R.id.create_resource_close_button);
        passResult(processing, edit);
        passResult(edit, description);
    }

    /** Hands a finished screen's result to the screen that started it, as Android does. */
    private void passResult(Activity finished, Activity caller) {
        // Checks the screen finished before its result is forwarded, so a screen that stayed open
        // fails here rather than being fed anyway.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    @Test
    public void assignSendsTheShownResourceAndItsErrorsLeaveAWayOut() throws Exception {
        openResourcesTab();
        Activity processing = assign("Walking plan", "Anna");
        TextView title = processing.findViewById(R.id.create_resource_title_textview);
        waitUntil(() -> title.getText().toString().equals(processing.getString(R.string.resource_assigned_text)));
        // The server holds the assignment of this resource (not of a blank one): a second one is refused.
        assertEquals(400, server("POST", "/clinics/clinic-1/episodes/ep-1/episode-resource-materials",
                "{\"resourceMaterial\":{\"id\":\"res-h8-walk\"}}".getBytes(), "application/json"));

        Activity again = assign("Walking plan", "Anna");
        // The same assignment again is refused and shown in a dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(again.getString(R.string.error_resource_assigned), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Dismissing the error finishes the processing screen.
        assertTrue(again.isFinishing());

        // Removed on the server meanwhile: the assignment fails with 404, and Close still leads out.
        assertEquals(204, server("DELETE", "/resource-materials/res-h8-gone", null, null));
        Activity failed = assign("Retired knee handout", "Ben");
        View close = failed.findViewById(R.id.create_resource_close_button);
        // On that failure the close button is shown, and tapping it finishes the screen.
        waitUntil(() -> close.getVisibility() == View.VISIBLE);
        close.performClick();
        assertTrue(failed.isFinishing());
    }

    /** Opens the resource, taps Assign and picks the patient's episode; returns the processing screen. */
    private Activity assign(String resource, String firstName) throws Exception {
        // Resets dialogs so a later check sees only this assignment's.
        ShadowAlertDialog.reset();
        tapRow(resource);
        Activity description = start(nextStarted(home));
        click(description, R.id.resource_description_button_assign);
        Activity chooser = start(nextStarted(description));
        ListView episodes = chooser.findViewById(R.id.private_exercise_listView_episode);
        waitUntil(() -> episodes.getAdapter() != null && indexOfPatient(episodes, firstName) >= 0);
        episodes.getAdapter().getView(indexOfPatient(episodes, firstName), null, episodes)
                .findViewById(R.id.homepatients_relativelayout).performClick();
        // Picking an episode starts the processing screen directly.
        Intent processing = nextStarted(chooser);
        assertEquals(ResourceProcessingActivity.class.getName(), processing.getComponent().getClassName());
        // Only the processing screen is returned; the description screen is finished here.
        description.finish();
        return start(processing);
    }

    private Activity openCreateScreen() throws Exception {
        // The create-new view in the fragment opens the create screen.
        fragment.getView().findViewById(R.id.header_create_new).performClick();
        idle();
        Intent create = nextStarted(home);
        assertEquals(CreateResourceActivity.class.getName(), create.getComponent().getClassName());
        return start(create);
    }

    private static int indexOfPatient(ListView episodes, String firstName) {
        // Linear scan that returns the first episode whose patient has this first name, or -1 if
        // none. Callers wait until it is not -1.
        for (int i = 0; i < episodes.getAdapter().getCount(); i++) {
            if (firstName.equals(((com.talsadex.therapist.model.Episode) episodes.getAdapter().getItem(i)).getPatient().getFirstName())) {
                return i;
            }
        }
        return -1;
    }

    /** The therapist's resource of that name as the replacement backend holds it. */
    private com.google.gson.JsonObject serverResource(String name) throws IOException {
        // Lists the seeded therapist's resources; the match is the first item whose name equals
        // the argument exactly.
        assertEquals(200, server("GET", "/resource-materials?therapistId=th-1", null, null));
        for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(lastBody).getAsJsonObject().getAsJsonArray("items")) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        // A missing name fails the test through this error instead of returning null.
        throw new AssertionError("no resource " + name);
    }

    /** Puts media on the replacement backend as an upload from another device would. */
    private void upload(String resourceId, String name, byte[] bytes, String type) throws IOException {
        // Two steps: the POST returns an uploadUrl, and the bytes are then PUT there. URLEncoder
        // uses form encoding, so "+" becomes "%20" for the path, e.g. "Home plan (v2).pdf" becomes
        // "Home%20plan%20%28v2%29.pdf".
        assertEquals(200, server("POST", "/resource-materials/" + resourceId + "/media/"
                + java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20") + "?contentType=" + type, "{}".getBytes(), "application/json"));
        String uploadUrl = com.google.gson.JsonParser.parseString(lastBody).getAsJsonObject().get("uploadUrl").getAsString();
        // uploadUrl is absolute, so server() uses it unchanged.
        assertEquals(200, server("PUT", uploadUrl, bytes, type));
    }

    /** A 2-second test video made by Debian's ffmpeg. */
    private static byte[] video() throws Exception {
        File out = File.createTempFile("h-video", ".mp4");
        // testsrc at 320x240, 10 frames per second, for 2 seconds gives 20 frames. -y overwrites
        // the temp file that createTempFile already made.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "2",
                "-pix_fmt", "yuv420p", out.getPath()).redirectErrorStream(true).start();
        // Output and errors are merged and read to the end, so the process can't stall on a full
        // pipe before waitFor.
        p.getInputStream().readAllBytes();
        // A non-zero exit code fails the test before an empty or partial file is read.
        assertEquals(0, p.waitFor());
        return Files.readAllBytes(out.toPath());
    }

    private static byte[] pdf() {
        // A minimal one-page PDF of 200x200 points. Fixed ASCII bytes let tests compare content
        // exactly.
        return ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);
    }

    /** A call straight to the replacement backend with the app's session, as another device would make it. */
    private int server(String method, String path, byte[] body, String type) throws IOException {
        String base = LocalServerApplication.server.baseUrl() + "/" + StubServer.SUFFIX;
        // Paths starting with "http" are used as-is; others are added to the stub server's base
        // and suffix.
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
        c.setRequestMethod(method);
        // Sends the signed-in app's session id, so the server treats the call as the same user.
        c.setRequestProperty("Authorization", UserSessionManager.getSharedUserSessionManager().getSessionId());
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            // Setting doOutput before writing makes the request carry a body.
            c.getOutputStream().write(body);
        }
        int code = c.getResponseCode();
        // Codes of 400 and up have their body on the error stream, which may be null; then
        // lastBody becomes empty.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        // ISO-8859-1 maps each byte to one char, so binary bodies compare exactly as strings and
        // their length equals the byte count.
        lastBody = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        return code;
    }

    /**
     * Overwritten by every server call; assertions read it right after the call they check.
     */
    private String lastBody;
}
