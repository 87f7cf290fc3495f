/*
 * Lists missed calls newest first under day headings and opens a call's snapshot on request.
 * populateList rebuilds the rows on resume and on each missed-calls update. While the screen is
 * resumed, the missed-call notification is removed and UCFCustoms is told the screen is visible,
 * which onStop reverts. Tapping a row whose call has a snapshot requests it from the service
 * manager, and the missedCallImageRequested flag makes the next onMissedCallsUpdated open
 * MissedCall for the stored id instead of refreshing the list. The listener is added in onStart
 * and removed in onStop.
 */
package it.norbero.callforwarding_app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.views.ServiceRecyclerViewAdapter;
import it.norbero.callforwarding_app.views.ServiceRecyclerViewItem;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.interfaces.IServiceListener;
import it.norbero.callforwarding_sdk.models.UCFMissedCall;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MissedCalls extends UCFGenericActivity implements IServiceListener {

    RecyclerView rvService;
    List<ServiceRecyclerViewItem> serviceRecyclerViewItems = new ArrayList<>();

    Bitmap missedCallImageBitmap;

    /**
     * Set when a snapshot request is sent; the next missed-calls update consumes it to open the
     * snapshot screen.
     */
    boolean missedCallImageRequested = false;
    /**
     * Id of the call whose snapshot was requested, passed on to MissedCall.
     */
    String requestedImageMissedCallId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_missed_calls);

        missedCallImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera);

        rvService = findViewById(R.id.rv_service);
        rvService.setLayoutManager(new LinearLayoutManager(this));
        rvService.setHasFixedSize(true);
        rvService.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    @Override
    protected void onStart() {

        super.onStart();

        UCFServiceManager.getInstance().addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Opening this screen removes the missed-call notification.
        UCFAppService.getInstance().removeMissedCallNotification();

        UCFCustoms.getInstance().setMissedCallActivityVisible(true);

        populateList();
    }

    private void populateList() {

        // With no missed calls the placeholder is shown, and the method returns before the list
        // and adapter are rebuilt.
        if(UCFServiceManager.getInstance().getAllMissedCalls().isEmpty()) {
            findViewById(R.id.no_call_view).setVisibility(View.VISIBLE);
            return;
        } else {
            findViewById(R.id.no_call_view).setVisibility(View.GONE);
        }

        List<UCFMissedCall> missedCalls = UCFServiceManager.getInstance().getAllMissedCalls();
        // Sorted by date-time in descending order, so day offsets grow down the list.
        Collections.sort(missedCalls, (u1, u2) -> u2.getDateTime().compareTo(u1.getDateTime()));

        // Starts at -1 so that a first call with an offset of 0 or more gets a heading.
        int previousDayOffset = -1;

        serviceRecyclerViewItems.clear();
        for(UCFMissedCall missedCall : missedCalls) {

            Date callDate = missedCall.getDateTime();
            Calendar callCalendar = Calendar.getInstance();
            callCalendar.setTime(callDate);

            // Days between today and the call. Example: today is day 100, calls on days 100, 100
            // and 98 give offsets 0, 0 and 2, so titles go before the first and the third call. A
            // call of an earlier year adds the days of each year up to this one.
            int currentDayOffset = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - callCalendar.get(Calendar.DAY_OF_YEAR);
            // Each earlier year adds its own day count. Example: a call on day 360 of a 365-day
            // year, seen on day 5 of the next year, gives 5 - 360 + 365 = 10.
            for (; callCalendar.get(Calendar.YEAR) < Calendar.getInstance().get(Calendar.YEAR); callCalendar.add(Calendar.YEAR, 1))
                currentDayOffset += callCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);

            boolean addTitle = false;
            // A heading is added only when a call falls on an earlier day than the last heading,
            // so consecutive calls on the same day share one heading.
            if(currentDayOffset > previousDayOffset) {
                previousDayOffset = currentDayOffset;
                addTitle = true;
            }

            if(addTitle) {

                // Offset 0 gets the "today" heading; other days use the call's medium date string.
                if(currentDayOffset == 0) {

                    serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(
                            ServiceRecyclerViewItem.Type.TITLE, getString(R.string.cf_today)));
                } else {

                    serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(
                            ServiceRecyclerViewItem.Type.TITLE, missedCall.getMediumLocalDateString(false)));
                }
            }

            // The caller line is set only for a non-empty caller and is wrapped in italic markup,
            // and the camera image appears only when a snapshot is available.
            serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(
                    missedCall.getId(), ServiceRecyclerViewItem.Type.CONTENT, missedCall.getServiceName(),
                    (missedCall.getCaller() != null && !missedCall.getCaller().isEmpty()) ? getString(R.string.cf_from) + ": <i>" + missedCall.getCaller() + "</i>" : null,
                    missedCall.getShortLocalTimeString(),
                    null, null, (missedCall.isSnapshotAvailable() ? missedCallImageBitmap : null),
                    missedCall.getTime()));
        }

        ServiceRecyclerViewAdapter rvAdapter = new ServiceRecyclerViewAdapter(
                serviceRecyclerViewItems, this,
                new ServiceRecyclerViewAdapter.OnItemClickListener() {
                    public void onClick(int position) {
                        requestMissedCallSnapshot(position);
                    }
                    public void onRightImageClick(int position) {
                        requestMissedCallSnapshot(position);
                    }
                });
        rvService.setAdapter(rvAdapter);
    }

    private void requestMissedCallSnapshot(int position) {

        // The id is read from the tapped row, and the null check below skips any id with no missed
        // call.
        String missedCallId = serviceRecyclerViewItems.get(position).getId();

        UCFMissedCall missedCall = UCFServiceManager.getInstance().getMissedCall(missedCallId);
        if((missedCall != null) && (missedCall.isSnapshotAvailable())) {

            UCFProgressDialog.getInstance().show(this);
            // The flag and id are set before the request, so the update that answers it is
            // recognised in onMissedCallsUpdated.
            missedCallImageRequested = true;
            requestedImageMissedCallId = missedCallId;
            UCFServiceManager.RequestMissedCallResp resp = UCFServiceManager.getInstance().requestMissedCallSnapshot(missedCallId, false);
            // NO_REMOTE_MODE asks the user whether to try anyway: Yes repeats the request with
            // true, and No only dismisses the progress dialog.
            if(resp == UCFServiceManager.RequestMissedCallResp.NO_REMOTE_MODE) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(R.string.dlg_the_device_may_not_be_reachable);
                alert.setCancelable(false);
                alert.setTitle(R.string.home_missed_call);
                alert.setPositiveButton(R.string.button_yes, (dialog, which) -> {
                    UCFServiceManager.getInstance().requestMissedCallSnapshot(missedCallId, true);
                });
                alert.setNegativeButton(R.string.button_no, (dialog, which) -> {
                    UCFProgressDialog.getInstance().dismiss();
                });
                alert.create().show();
            }
        }
    }

    @Override
    public void onMissedCallsUpdated() {
        // The first update after a snapshot request clears the flag and opens the snapshot screen
        // instead of refreshing the list.
        if(missedCallImageRequested) {
            missedCallImageRequested = false;
            UCFProgressDialog.getInstance().dismiss();
            Bundle b = new Bundle();
            b.putString("missed_call_id", requestedImageMissedCallId);
            Intent intent = new Intent();
            intent.setClass(this, MissedCall.class);
            intent.putExtras(b);
            startActivityForResult(intent, 668);
        } else {
            populateList();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Reverts the visibility flag set in onResume and stops listening for updates.
        UCFCustoms.getInstance().setMissedCallActivityVisible(false);
        UCFServiceManager.getInstance().removeListener(this);
    }
}
