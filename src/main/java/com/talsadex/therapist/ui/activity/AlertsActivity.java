/*
 * Shows the therapist's alerts in a pull-to-refresh list, lets the user open an alert's target,
 * acknowledge one alert, or select several in edit mode and acknowledge them together. Every
 * refresh goes through fetchAlerts, whose success callback sets the empty-state flags, hands the
 * list to the adapter, marks alerts read and re-prepares the options menu. Edit mode is shared
 * state between the menu handlers, the adapter's mark/unmark callbacks and the delete button,
 * which is kept in step with the size of archivedAlertList. Tapping an alert feeds its data back
 * through PushNotificationManager, which calls handleNotificationTarget to choose the screen to
 * open.
 */
package com.talsadex.therapist.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.AlertManager;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.PushNotificationManager;
import com.talsadex.therapist.manager.ResourceManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Alert;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.ResourceMaterial;
import com.talsadex.therapist.model.UsageData;
import com.talsadex.therapist.ui.adapters.AlertListAdapter;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AlertsActivity extends BaseActivity implements PushNotificationManager.NotificationTargetListener, View.OnClickListener {
  private ListView alertListView;
  private LinearLayout noAlertsView;
  private TextView textViewPullToRefresh;
  private TextView textViewNoAlerts;
  private SwipeRefreshLayout swipeRefreshLayout;
  private Menu menu;
  private Button deleteAlertButton;
  /**
   * Counts acknowledgement callbacks during a batch delete; reset to zero at the start of each
   * deleteAlerts call.
   */
  private int alertCounter;
  /**
   * True while the list is in edit mode; read by onPrepareOptionsMenu so a re-prepared menu keeps
   * edit hidden and the item at index 1 shown.
   */
  private boolean isArchiveMode;
  /**
   * Set by each successful fetch; hides the edit item when there are no alerts.
   */
  private boolean alertsAreEmpty;
  private ProgressDialog progressDialog;
  private AlertListAdapter alertListAdapter;
  /**
   * The list given to the adapter at creation; resetAlertsMarkedForDeletion clears the marks on
   * the alerts it holds.
   */
  private List<Alert> alerts = new ArrayList<>();
  /**
   * Alerts currently marked for deletion; created on the first mark, so it stays null until then.
   */
  private List<Alert> archivedAlertList;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Home is shown as up; its selection is handled in onOptionsItemSelected, which records the
    // last viewed time.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    setContentView(R.layout.activity_alerts);

    // Views must be looked up before the adapter is attached to alertListView and before the
    // refresh listener is set on swipeRefreshLayout.
    setupViews();
    setListViewAdapter();
    fetchAlerts();
    setPullToRefreshListener();
  }

  private void setupViews() {
    alertListView = (ListView) findViewById(R.id.activity_alerts_listView);
    noAlertsView = (LinearLayout) findViewById(R.id.alerts_empty_view);
    swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.alerts_list_swipe_refresh_layout);
    textViewNoAlerts = (TextView) findViewById(R.id.alerts_label_no_alerts);
    textViewPullToRefresh = (TextView) findViewById(R.id.alerts_label_pull_to_refresh);
    deleteAlertButton = (Button) findViewById(R.id.alerts_delete_button);
    deleteAlertButton.setOnClickListener(this);

    Fonts fonts = Fonts.getSharedFontsManager();
    fonts.setFont(this, textViewNoAlerts, 4);
    fonts = Fonts.getSharedFontsManager();
    fonts.setFont(this, textViewPullToRefresh, 1);
    progressDialog = CustomProgressDialog.init(this);

  }

  private void setListViewAdapter() {
    alertListAdapter = new AlertListAdapter(this, alerts, alertTapListener, deleteAlertListener, alertAcknowledgeListener);
    alertListView.setAdapter(alertListAdapter);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.alerts_menu, menu);
    // Kept so showMenuItem can reach items by position; the index helpers fail if they run before
    // the menu is created.
    this.menu = menu;
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem edit = menu.findItem(R.id.menu_alerts_edit);
    MenuItem done = menu.findItem(R.id.menu_alerts_done);

    // Edit stays hidden while alertsAreEmpty is true; in archive mode it is hidden and the item at
    // index 1 is shown instead.
    if (edit != null) {
      if (alertsAreEmpty) {
        edit.setVisible(false);
      } else {
        edit.setVisible(true);
      }

      if (isArchiveMode) {
        hideMenuItem(edit);
        showMenuItem(1);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  private void fetchAlerts() {
    // The same listener type serves downloads and acknowledgements; only the download callbacks
    // matter here.
    AlertManager.getSharedInstance().getAlerts(new AlertManager.AlertManagerListener() {
      @Override
      public void alertsDownloadedSuccessfully(ArrayList<Alert> alertList) {

        // Stops the spinner whether the fetch came from onCreate, a pull or an acknowledgement.
        if (swipeRefreshLayout.isRefreshing()) {
          swipeRefreshLayout.setRefreshing(false);
        }

        // A null list and an empty list lead to the same state: empty view shown, edit mode left,
        // delete button hidden and alertsAreEmpty set.
        if (alertList != null) {
          if (alertList.isEmpty()) {
            showView(noAlertsView);
            removedListViewFromEditMode();
            isArchiveMode = false;
            hideView(deleteAlertButton);
            alertsAreEmpty = true;
          } else {
            hideView(noAlertsView);
            alertsAreEmpty = false;
          }
        } else {
          showView(noAlertsView);
          removedListViewFromEditMode();
          isArchiveMode = false;
          hideView(deleteAlertButton);
          alertsAreEmpty = true;
        }
        // The adapter receives the list even when it is null or empty, so old rows are replaced.
        alertListAdapter.setAlerts(alertList);
        alertListAdapter.notifyDataSetChanged();
        // Alerts are marked read after each successful download, including every refresh.
        markAlertsRead();

        // Triggers onPrepareOptionsMenu so the edit item follows the new alertsAreEmpty value.
        invalidateOptionsMenu();
      }

      @Override
      public void alertsDownloadFailed(AppError error) {
        // On failure only the spinner stops; the list and flags keep their previous values.
        if (swipeRefreshLayout.isRefreshing()) {
          swipeRefreshLayout.setRefreshing(false);
        }
      }

      @Override
      public void alertsAcknowledged(AppError error) {

      }
    });
  }

  private void markAlertsRead() {
    AlertManager.getSharedInstance().alertsMarkRead();
  }


  private void setPullToRefreshListener() {
    swipeRefreshLayout.setOnRefreshListener(
        new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
            fetchAlerts();
          }
        }
    );
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_alerts_edit:
        menuEditClicked(item);
        break;
      case R.id.menu_alerts_done:
        menuDoneClicked(item);
        break;
      case android.R.id.home:
        updateLastViewedTime();
        finish();
        break;
      default:
        break;
    }
    // Each branch falls through to super, which is returned for every item.
    return super.onOptionsItemSelected(item);
  }

  private void menuEditClicked(MenuItem editItem) {
    // The delete button appears disabled and turns enabled and red only once an alert is marked,
    // in onAlertMarkedForDeletion.
    putListViewInEditMode();
    hideMenuItem(editItem);
    // Shows the item at position 1 of the stored menu; menuDoneClicked shows position 0, so these
    // indices follow the order of the menu resource.
    showMenuItem(1);
    showView(deleteAlertButton);
    disableView(deleteAlertButton);
    deleteAlertButton.setTextColor(getResources().getColor(R.color.white_background_color));
    isArchiveMode = true;
  }

  private void menuDoneClicked(MenuItem doneItem) {
    removedListViewFromEditMode();
    hideMenuItem(doneItem);
    showMenuItem(0);
    hideView(deleteAlertButton);
    // Marks are cleared on the archived alerts before the list is emptied, since resetAlertState
    // walks that same list.
    resetAlertState();
    resetAlertsMarkedForDeletion();
    clearArchivedAlertList();
    // Returns the button to its initial gray, singular-title, disabled look for the next edit
    // session.
    setViewBackgroundColor(deleteAlertButton, Color.GRAY);
    setViewText(deleteAlertButton, getResources().getString(R.string.title_delete_alert));
    disableView(deleteAlertButton);
    deleteAlertButton.setTextColor(getResources().getColor(R.color.white_background_color));
    isArchiveMode = false;
  }

  private void clearArchivedAlertList() {
    if (archivedAlertList != null) {
      archivedAlertList.clear();
    }
  }

  private void resetAlertsMarkedForDeletion() {
    for (Alert alert: alerts) {
      alert.setMarkedForDeletion(false);
    }
  }

  private void resetAlertState() {
    if (archivedAlertList != null) {
      for (Alert alert : archivedAlertList) {
        alert.setMarkedForDeletion(false);
      }
    }
  }

  private void putListViewInEditMode() {
    alertListAdapter.setInEditMode(true);
  }

  private void removedListViewFromEditMode() {
    alertListAdapter.setInEditMode(false);
  }

  private void showMenuItem(int menuIndex) {
    menu.getItem(menuIndex).setVisible(true);
  }

  private void hideMenuItem(MenuItem menuItem) {
    menuItem.setVisible(false);
  }

  private void showView(View view) {
    view.setVisibility(View.VISIBLE);
  }

  private void hideView(View view) {
    view.setVisibility(View.GONE);
  }

  private void enableView(View view) {
    view.setEnabled(true);
  }

  private void disableView(View view) {
    view.setEnabled(false);
  }

  private void setViewBackgroundColor(View view, int color) {
    view.setBackgroundColor(color);
  }
  private void setViewText(TextView view, String text) {
    view.setText(text);
  }

  private void updateLastViewedTime() {
    Date now = new Date();
    // Stored as milliseconds since the epoch.
    UsageDataManager.getSharedInstance().setAlertsLastViewedtime(now.getTime());
  }


  AlertListAdapter.AlertTapListener alertTapListener = new AlertListAdapter.AlertTapListener() {
    @Override
    public void onAlertClicked(Alert alert) {
      // Each data entry becomes a string extra; passing this activity as listener routes the
      // result back to handleNotificationTarget. An alert with no data does nothing.
      if (alert.getData() != null) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> map : alert.getData().entrySet()) {
          bundle.putString(map.getKey(), map.getValue());
        }
        PushNotificationManager.getSharedInstance().setupNotificationNavigation(AlertsActivity.this, bundle, AlertsActivity.this);
      }
    }
  };

  AlertListAdapter.DeleteAlertListener deleteAlertListener = new AlertListAdapter.DeleteAlertListener() {
    @Override
    public void onAlertMarkedForDeletion(Alert alert) {
      // Created lazily, so it is non-null only after the first mark.
      if (archivedAlertList == null) {
        archivedAlertList = new ArrayList<>();
      }

      // Alerts are appended without a duplicate check.
      archivedAlertList.add(alert);

      // On the first mark, the button becomes enabled and red.
      if (!deleteAlertButton.isEnabled()) {
        enableView(deleteAlertButton);
        setViewBackgroundColor(deleteAlertButton, Color.RED);
      }
      // Switches to the plural title once two or more alerts are marked; the string comparison
      // avoids setting the same text again.
      if (archivedAlertList.size() > 1 && !deleteAlertButton.getText().toString().equals(getResources().getString(R.string.title_delete_alerts))) {
        deleteAlertButton.setText(getResources().getString(R.string.title_delete_alerts));
      }
    }
    @Override
    public void onAlertUnmarkedForDeletion(Alert alert) {
      // Relies on a prior mark having created the list; remove drops one matching entry.
      archivedAlertList.remove(alert);
      // With nothing left marked, the button returns to disabled and gray.
      if (archivedAlertList.isEmpty()) {
        disableView(deleteAlertButton);
        deleteAlertButton.setTextColor(getResources().getColor(R.color.white_background_color));
        setViewBackgroundColor(deleteAlertButton, Color.GRAY);
      }
      // Going from two marked alerts back to one restores the singular title.
      if (archivedAlertList.size() == 1) {
        setViewText(deleteAlertButton, getResources().getString(R.string.title_delete_alert));
      }
    }
  };

  AlertListAdapter.AlertAcknowledgeListener alertAcknowledgeListener = new AlertListAdapter.AlertAcknowledgeListener() {
    @Override
    public void onAlertAcknowledgeClicked(Alert alert) {
      AlertManager.getSharedInstance().alertAcknowledgement(alert.getObjectId(),new AlertManager.AlertManagerListener() {
        @Override
        public void alertsDownloadedSuccessfully(ArrayList<Alert> alerts) {
        }
        @Override
        public void alertsDownloadFailed(AppError error) {
        }

        @Override
        public void alertsAcknowledged(AppError error) {
          // Error code 0 and 204, HTTP No Content, are both treated as success; any other code
          // leaves the list unchanged.
          if (error.getErrorCode() == 0 ||
                  error.getErrorCode() == 204) {
            fetchAlerts();
            refreshView();
          }
        }
      });
    }
  };

  @Override
  public void handleNotificationTarget(PushNotificationManager.IntentType intentType, String episodeId, String exerciseId, String urlIndex, boolean isPusNotification) {
    // The urlIndex argument is read as HTML content, as a URL or as a resource material id
    // depending on the case; a type with no case here does nothing.
    switch (intentType) {
      case MESSAGES:
        EpisodeManager episodeManager = new EpisodeManager(this);
        // The messages screen opens only if the episode is in the local database, as on Home.
        Episode episode = episodeManager.getEpisodeFromDatabaseById(episodeId);
        if (episode != null) {
          Intent messageActivityIntent = new Intent(this, MessageViewActivity.class);
          messageActivityIntent.putExtra(MessageViewActivity.EPISODE_ID_INTENT, episodeId);
          messageActivityIntent.putExtra("firstName", episode.getPatient().getFirstName());
          messageActivityIntent.putExtra("lastName", episode.getPatient().getLastName());
          messageActivityIntent.putExtra("description", episode.getDescription());
          startActivity(messageActivityIntent);
        }
        break;
      case METRICS:
        // Opens statistics for the episode without checking the local database, unlike MESSAGES.
        Intent intent = new Intent(this, StatisticsActivity.class);

        intent.putExtra("episode_id", episodeId);
        startActivity(intent);
        break;
      case EPISODES:
        // These three cases only record which Home tab to select and then open Home.
        UsageDataManager.getSharedInstance().setSelectedTab(UsageData.SelectedTab.PATIENTS);
        openHomeScreen();
        break;
      case THERAPIST_MESSAGES:
        UsageDataManager.getSharedInstance().setSelectedTab(UsageData.SelectedTab.NEW_MESSAGES);
        openHomeScreen();
        break;
      case EXERCISES:
        UsageDataManager.getSharedInstance().setSelectedTab(UsageData.SelectedTab.EXERCISE_LIST);
        openHomeScreen();
        break;
      case EXERCISE_DETAIL:
        Intent exerciseDescriptionIntent = new Intent(this, ExerciseDescriptionActivity.class);
        exerciseDescriptionIntent.putExtra("exercise_id", exerciseId);
        startActivity(exerciseDescriptionIntent);
        break;
      case HTML_CONTENT:
        Intent termsAndPrivacyPolicyActivity = new Intent(this, TermsAndPrivacyPolicyActivity.class);
        termsAndPrivacyPolicyActivity.putExtra("htmlContent",urlIndex);
        startActivity(termsAndPrivacyPolicyActivity);
        break;

      case URL:
        Common.loadURLInBrowser(this, urlIndex);
        break;
      case PLAIN_RESOURCE_MATERIAL:
        // The progress dialog stays up until the lookup calls back; both callbacks dismiss it, and
        // an error opens nothing.
        progressDialog.show();
        ResourceManager.getSharedInstance().getResourceMaterialById(urlIndex, new ResourceManager.GetResourceMaterialByIdListener() {
          @Override
          public void onComplete(ResourceMaterial resourceMaterial) {
            progressDialog.dismiss();
            viewResourceMaterial(resourceMaterial);
          }

          @Override
          public void onError(AppError error) {
            progressDialog.dismiss();
          }
        });
        break;
    }
  }

  private void viewResourceMaterial(ResourceMaterial resourceMaterial) {
    // A non-empty URL takes priority; otherwise a non-empty media type chooses PDF or video; with
    // neither, nothing opens. Example: URL "" and media type "application/pdf" leads to openPDF.
    if (resourceMaterial.getUrl() != null && !resourceMaterial.getUrl().isEmpty()) {
      openWebView(resourceMaterial);
    } else if (resourceMaterial.getMediaType() != null && !resourceMaterial.getMediaType().isEmpty()) {
      if (resourceMaterial.getMediaType().equals("application/pdf")) {
        openPDF(resourceMaterial);
      } else {
        openVideo(resourceMaterial);
      }
    }
  }

  private void openPDF(ResourceMaterial resourceMaterial) {
    String url = "https:" + resourceMaterial.getMediaUrl();
    // The PDF is shown through the Google Drive viewer in whatever app handles the view intent,
    // using the URL returned by Common.getRedirectQueryParamUrl.
    String viewerUrl = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Common.getRedirectQueryParamUrl(url);
    Uri uri = Uri.parse(viewerUrl);
    startActivity(new Intent(Intent.ACTION_VIEW, uri));
  }

  private void openVideo(ResourceMaterial resourceMaterial) {
    Intent intent = new Intent(this, ViewVideoActivity.class);
    intent.putExtra("video", resourceMaterial.getMediaUrl());
    // The media name is passed under the "messageId" key.
    intent.putExtra("messageId", resourceMaterial.getMediaName());
    startActivity(intent);
  }

  private void openWebView(ResourceMaterial resourceMaterial) {
    Intent intent = new Intent(this, ResourceWebViewActivity.class);
    intent.putExtra("resource_url", resourceMaterial.getUrl());
    // Signals to ResourceWebViewActivity that resource_url is a web link to display.
    intent.putExtra("viewWebLink", true);
    startActivity(intent);
  }

  private void openHomeScreen() {
    Intent intent = new Intent(this, HomeActivity.class);
    startActivity(intent);
  }

  @Override
  public void onBackPressed() {
    // Back and the home button both record the view time before leaving.
    updateLastViewedTime();
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    // The delete button is the only view registered with this listener.
    if (v.getId() == R.id.alerts_delete_button) {
        showConfirmationAlert();
    }
  }

  private void showConfirmationAlert() {
    String title;
    // Zero or one marked alert uses the singular title; more use the plural one.
    if (archivedAlertList.size() <= 1) {
      title = getResources().getString(R.string.title_delete_alert);
    } else {
      title = getResources().getString(R.string.title_delete_alerts);
    }
    String message = "";
    // The message is empty; only the DELETE button is given a listener, which starts deleteAlerts.
    Common.createAlertDialog(this, title, message, "DELETE", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        deleteAlerts();
      }
    }, "CANCEL", null, null, null).show();
  }

  private void deleteAlerts() {
    // Shared field, so starting a second batch before the first finishes resets its count.
    alertCounter = 0;
    for (int index = 0; index < archivedAlertList.size(); index++) {
      // Acknowledge each alert; refresh once every acknowledgement has come back

      AlertManager.getSharedInstance().alertAcknowledgement(archivedAlertList.get(index).getObjectId(),new AlertManager.AlertManagerListener() {
        @Override
        public void alertsDownloadedSuccessfully(ArrayList<Alert> alerts) {
         
        }
        @Override
        public void alertsDownloadFailed(AppError error) {
          
        }

        @Override
        public void alertsAcknowledged(AppError error) {
          // Failures are counted too, so the refresh runs after every call has returned, whatever
          // its error. Example: with three alerts marked, the third callback makes alertCounter 3
          // and triggers the refetch.
          alertCounter++;
          // Compared against the list's size when each callback arrives, not the size when the
          // loop ran.
          if (alertCounter == archivedAlertList.size()) {
            fetchAlerts();
            refreshView();
          }
        }
      });
    }

  }
  /**
   * Resets the marks and the delete button after acknowledgements but leaves edit mode and the
   * menu as they are.
   */
  private void refreshView() {
    // Must run before clearArchivedAlertList, since it iterates the list that call empties.
    resetAlertState();
    clearArchivedAlertList();
    setViewBackgroundColor(deleteAlertButton, Color.GRAY);
    setViewText(deleteAlertButton, getResources().getString(R.string.title_delete_alert));
    disableView(deleteAlertButton);
    deleteAlertButton.setTextColor(ContextCompat.getColor(this, R.color.white_background_color));
  }
}
