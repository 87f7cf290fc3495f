/*
 * Shows a searchable list of callable contacts and starts a call when a contact row is tapped. The
 * list has a smartphone section first, then intercom contacts grouped under the titles of their
 * SER_CFWI services. populateList rebuilds the whole item list and a new adapter from
 * UCFServiceManager each time it runs: on resume, on each search text change, on contacts updates
 * and after a title tap. Tapping a service title toggles shownServiceId, which decides which group
 * is expanded, while tapping a contact row calls that contact and switches to InCall. The service
 * listener is added in onStart and removed in onStop, and the back key closes an open search
 * before leaving the screen.
 */
package it.norbero.callforwarding_app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.views.ServiceRecyclerViewAdapter;
import it.norbero.callforwarding_app.views.ServiceRecyclerViewItem;
import it.norbero.callforwarding_app.views.TopLineDecoration;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.interfaces.IServiceListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Intercoms extends UCFGenericActivity implements IServiceListener {

    RecyclerView rvService;
    List<ServiceRecyclerViewItem> serviceRecyclerViewItems = new ArrayList<>();

    /**
     * Id of the expanded service group, with the empty string meaning none; onCreate sets it to
     * empty before any populateList call, so the equals calls on it below never run on null.
     */
    String shownServiceId;
    Bitmap arrowUpBitmap;
    Bitmap arrowDownBitmap;
    Bitmap smartphoneBitmap;
    Bitmap intercomBitmap;

    EditText edtSearch;
    ImageView imgSearch;
    /**
     * True while the search field is open; onBackPressed uses it to close the search instead of
     * leaving the screen.
     */
    boolean searchStarted = false;
    /**
     * Filter text passed to getAllContacts for both sections; empty when no search is running.
     */
    String searchedText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intercoms);

        // Decoded once here and reused for every row that populateList builds.
        arrowUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_up);
        arrowDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_down);
        smartphoneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.smartphone);
        intercomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.intercom);

        shownServiceId = "";

        rvService = findViewById(R.id.rv_service);
        rvService.setLayoutManager(new LinearLayoutManager(this));
        rvService.setHasFixedSize(true);
        rvService.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rvService.addItemDecoration(new TopLineDecoration(this));

        edtSearch = findViewById(R.id.search_edit);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit rebuilds the list with the new filter, so results follow the typed
                // text without a submit step; the setText("") in stopSearch also fires this.
                searchedText = edtSearch.getText().toString();
                populateList();
            }
        });
        // INVISIBLE rather than GONE keeps the field's layout space while the search icon is
        // shown.
        edtSearch.setVisibility(View.INVISIBLE);

        imgSearch = findViewById(R.id.img_search);
        imgSearch.setOnClickListener((v) -> startSearch());
    }

    @Override
    protected void onStart() {

        super.onStart();

        UCFServiceManager.getInstance().addListener(this);
    }

    @Override
    public void onResume() {

        super.onResume();
        populateList();
    }

    private void populateList() {

        // The list is refilled in place, and the adapter built at the end holds this same
        // instance, so onItemClick can read items by adapter position.
        serviceRecyclerViewItems.clear();

        // Add smartphone section
        List<UCFServiceContact> smartphones = UCFServiceManager.getInstance().getAllContacts(
                Arrays.asList("smartphone"), searchedText, false);
        // The smartphone heading is added only when at least one smartphone matches the filter.
        if(!smartphones.isEmpty()) {
            serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(
                    ServiceRecyclerViewItem.Type.TITLE, getString(R.string.intercom_smartphones)));
            for(UCFServiceContact smartphone : smartphones)
                serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(
                        smartphone.getId(), ServiceRecyclerViewItem.Type.CONTENT, smartphone.getName(),
                        null, null, null, null, smartphoneBitmap, null));
        }

        // Add intercom sections
        List<UCFServiceContact> intercoms = UCFServiceManager.getInstance().getAllContacts(
                Arrays.asList("intercom"), searchedText, false);
        // Services whose title row has already been added, so that each title is inserted once,
        // the first time one of its contacts is seen; the check uses the service's equals.
        List<UCFService> displayedServices = new ArrayList<>();
        for(UCFServiceContact contact : intercoms) {
            UCFService service = UCFServiceManager.getInstance().getServiceById(contact.getServiceId());
            if((service.getType() == UCFService.Type.SER_CFWI)
                    && !displayedServices.contains(service)) {
                displayedServices.add(service);
                Bitmap chevron = null;
                // A chevron is shown only when more than one SER_CFWI service exists, pointing up
                // for the expanded service and down for the others.
                if(UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_CFWI).size() > 1) {
                    chevron = shownServiceId.equals(service.getId()) ? arrowUpBitmap : arrowDownBitmap;
                }
                serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(
                        service.getId(), ServiceRecyclerViewItem.Type.TITLE, service.getName(),
                        null, null, null, null, chevron, null));
            }
            // A contact row is added when its service is expanded, or when exactly one SER_CFWI
            // service exists, in which case all matching intercom contacts are listed. Example:
            // with services A and B and shownServiceId "A", contacts of A get rows and B shows
            // only its title.
            if(contact.getServiceId().equals(shownServiceId)
                    || (UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_CFWI).size() == 1)) {
                serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(
                        contact.getId(), ServiceRecyclerViewItem.Type.CONTENT, contact.getName(),
                        null, null, null, null, intercomBitmap, null));
            }
        }

        // A new adapter is built on each rebuild, and both a row tap and a tap on its right image
        // go to onItemClick.
        ServiceRecyclerViewAdapter rvAdapter = new ServiceRecyclerViewAdapter(
                serviceRecyclerViewItems, this,
                new ServiceRecyclerViewAdapter.OnItemClickListener() {
                    public void onClick(int position) {
                        onItemClick(position);
                    }
                    public void onRightImageClick(int position) {
                        onItemClick(position);
                    }
                });
        rvService.setAdapter(rvAdapter);
    }

    private void onItemClick(int position) {

        ServiceRecyclerViewItem item = serviceRecyclerViewItems.get(position);
        if(item.getType() == ServiceRecyclerViewItem.Type.TITLE) {
            // A title with a null id is ignored; service titles carry the service id.
            if(item.getId() != null) {
                // Tapping the expanded title collapses it, and tapping another title expands that
                // one instead, so at most one group is open.
                if(shownServiceId.equals(item.getId())) {
                    shownServiceId = "";
                } else {
                    shownServiceId = item.getId();
                }

                // The rebuild is dispatched after 10 ms instead of being run inside the adapter's
                // click callback.
                UIThreadDispatcher.dispatchDelayed(this::populateList, 10);
            }
        } else {
            // Every non-title row is a callable contact, whether a smartphone or an intercom.
            startIntercom(position);
        }
    }

    private void startIntercom(int position) {

        Log.d("[Intercoms] Performing intercom call...");

        // Intercom calls are refused with a toast while a phone call is active.
        if(UCFCallManager.getInstance().isPhoneCallActive()) {
            Log.w("[Intercoms] Unable to perform intercom during an active phone call!");
            Toast.makeText(getApplicationContext(), getString(R.string.cf_intercom_alert_phonecall), Toast.LENGTH_SHORT).show();
            return;
        }

        String contactId = serviceRecyclerViewItems.get(position).getId();
        // The screen closes and InCall opens only when callContact reports success; on failure the
        // list stays as it is.
        if(UCFCallManager.getInstance().callContact(contactId)) {
            Intent intent = new Intent(this, InCall.class);
            // Finishing first takes this screen off the back stack, so leaving InCall does not
            // return here.
            finish();
            startActivity(intent);
        }
    }

    private void startSearch() {

        imgSearch.setVisibility(View.GONE);
        edtSearch.setVisibility(View.VISIBLE);
        // The keyboard is shown for the field that has just been made visible.
        showKeyboard(edtSearch);

        searchStarted = true;
    }

    private void stopSearch() {

        hideKeyboard(edtSearch);
        imgSearch.setVisibility(View.VISIBLE);
        edtSearch.setVisibility(View.INVISIBLE);
        // Clearing the text fires the watcher once with empty text, and populateList below
        // rebuilds the list again after the flag is reset.
        edtSearch.setText("");
        searchedText = "";

        searchStarted = false;

        populateList();
    }

    public void showKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }

        if (editText.requestFocus()) {
            // The keyboard is requested 200 ms after focus is gained, and only if requestFocus
            // succeeded.
            editText.postDelayed(() -> {
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                if (keyboard != null) {
                    keyboard.showSoftInput(editText, 0);
                }
            }, 200);
        }
    }

    private void hideKeyboard(EditText editText) {
        InputMethodManager keyboard = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            // The keyboard is hidden through the field's window token.
            keyboard.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public void onContactsUpdated() {
        // Contact changes from the service manager rebuild the list with the current filter and
        // expanded group.
        populateList();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Mirrors the registration in onStart, so updates arrive only while the screen is started.
        UCFServiceManager.getInstance().removeListener(this);
    }

    @Override
    public void onBackPressed() {

        // With a search open, back closes the search and restores the full list instead of
        // leaving.
        if(searchStarted) {
            stopSearch();
        } else {
            super.onBackPressed();
        }
    }
}
