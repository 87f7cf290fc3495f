/*
 * Lists the contacts returned for the "calling_station" group and lets the user start a call to
 * one of them. onStart registers the activity as a service listener and onStop removes it, so
 * onContactsUpdated only rebuilds the list while the screen is started; onResume rebuilds it as
 * well. populateList fills one shared row list that the adapter and its click callbacks both index
 * by position. A tap on a contact row checks that no phone call is active and that the contact's
 * service status is 1, then calls the contact and replaces this screen with AutoInsertion.
 */
package it.norbero.callforwarding_app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.views.ServiceRecyclerViewAdapter;
import it.norbero.callforwarding_app.views.ServiceRecyclerViewItem;
import it.norbero.callforwarding_app.views.TopLineDecoration;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.interfaces.IServiceListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AutoInsertions extends UCFGenericActivity implements IServiceListener {
    RecyclerView rvService;
    /**
     * Shared with the adapter and the click listener. It is cleared and refilled in place, so a
     * position from a click always indexes the current rows.
     */
    List<ServiceRecyclerViewItem> serviceRecyclerViewItems = new ArrayList<>();
    /**
     * Decoded once in onCreate and reused as the image of every contact row.
     */
    Bitmap autoInsertionBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_insertions);

        autoInsertionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.auto_insertion);

        rvService = findViewById(R.id.rv_service);

        rvService.setLayoutManager(new LinearLayoutManager(this));
        rvService.setHasFixedSize(true);
        rvService.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rvService.addItemDecoration(new TopLineDecoration(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removeListener in onStop, so updates arrive only between onStart and onStop.
        UCFServiceManager.getInstance().addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so changes made while another screen was in front are shown.
        populateList();
    }

    /**
     * Rebuilds the rows from scratch. With no matching contacts it drops the rows, shows the empty
     * view and returns before a new adapter is set.
     */
    private void populateList() {
        List<UCFServiceContact> autoInsertions = UCFServiceManager.getInstance().getAllContacts(Collections.singletonList("calling_station"), true);

        if (autoInsertions.isEmpty()) {
            findViewById(R.id.no_device_view).setVisibility(View.VISIBLE);
            serviceRecyclerViewItems.clear();
            // Detaches the old adapter so it no longer shows rows from the list that was just
            // cleared.
            rvService.setAdapter(null);
            return;
        }

        findViewById(R.id.no_device_view).setVisibility(View.GONE);

        List<UCFService> autoInsertionServices = new ArrayList<>();
        serviceRecyclerViewItems.clear();
        for (UCFServiceContact autoInsertionContact: autoInsertions) {
            // A contact whose service id resolves to null gets no row at all.
            UCFService autoInsertionService = UCFServiceManager.getInstance().getServiceById(autoInsertionContact.getServiceId());
            if (autoInsertionService != null) {
                // A title row is added only before the first contact of each SER_CFWI service,
                // using equals through contains. Rows keep the order the contacts arrive in, and
                // contacts of other service types get content rows with no title.
                if (autoInsertionService.getType() == UCFService.Type.SER_CFWI && !autoInsertionServices.contains(autoInsertionService)) {
                    autoInsertionServices.add(autoInsertionService);
                    serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(ServiceRecyclerViewItem.Type.TITLE, autoInsertionService.getName()));
                }
                // The contact id stored in the row is what startAutoinsertion later reads to place
                // the call.
                serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(autoInsertionContact.getId(), ServiceRecyclerViewItem.Type.CONTENT, autoInsertionContact.getName(), null, null,null, null, autoInsertionBitmap, null));
            }
        }

        ServiceRecyclerViewAdapter adapter = new ServiceRecyclerViewAdapter(
                serviceRecyclerViewItems, this, new ServiceRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // Taps on title rows are ignored; only content rows start a call.
                if (serviceRecyclerViewItems.get(position).getType() == ServiceRecyclerViewItem.Type.CONTENT) {
                    startAutoinsertion(position);
                }
            }

            @Override
            public void onRightImageClick(int position) {
                // The right-hand image behaves exactly like a tap on the row.
                if (serviceRecyclerViewItems.get(position).getType() == ServiceRecyclerViewItem.Type.CONTENT) {
                    startAutoinsertion(position);
                }
            }
        });

        rvService.setAdapter(adapter);
    }

    private void startAutoinsertion(int position) {
        Log.d("[AutoInsertions] Performing auto-insertion...");
        // A call is refused while a regular phone call is active; the user gets a short toast
        // instead.
        if (UCFCallManager.getInstance().isPhoneCallActive()) {
                Log.w("[AutoInsertions] Unable to perform auto-insertion during an active phone call!");
                Toast.makeText(getApplicationContext(), getString(R.string.cf_cctv_alert_phonecall), Toast.LENGTH_SHORT).show();
        } else {
            String contactId = serviceRecyclerViewItems.get(position).getId();
            int serviceStatus = UCFServiceManager.getInstance().getServiceStatus(contactId);
            // Only status 1 goes on to place the call; any other value shows the dialog below.
            if (serviceStatus == 1) {
                // If callContact returns false, nothing happens and the user stays on this list.
                if (UCFCallManager.getInstance().callContact(contactId)) {
                    startActivity(new Intent().setClass(this, AutoInsertion.class));
                    // Finishing removes this list from the back stack, so leaving AutoInsertion
                    // does not return here.
                    finish();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The OK button's listener is empty; the button only dismisses the dialog.
                builder.setMessage(R.string.cf_cctv_alert_no_callfw_enabled)
                        .setCancelable(true)
                        .setTitle(R.string.home_cctv)
                        .setPositiveButton(R.string.button_ok, (dialog, id) -> {
                        });
                builder.create().show();
            }
        }
    }

    @Override
    public void onContactsUpdated() {
        populateList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        UCFServiceManager.getInstance().removeListener(this);
    }
}
