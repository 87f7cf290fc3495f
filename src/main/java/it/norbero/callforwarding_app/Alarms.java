/*
 * Shows the alarms held by the service manager as a list, newest first, with a heading row for
 * each day. Tapping an alarm that has an emergency flag starts an emergency call or an
 * auto-insertion and moves to the matching call screen. serviceRecyclerViewItems holds the rows
 * the adapter shows, and click positions index into it. The listener is added in onStart and
 * removed in onStop. onResume and onAlarmsUpdated both rebuild the whole list through
 * populateList.
 */
package it.norbero.callforwarding_app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.views.ServiceRecyclerViewAdapter;
import it.norbero.callforwarding_app.views.ServiceRecyclerViewItem;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.interfaces.IServiceListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFAlarm;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Alarms extends UCFGenericActivity implements IServiceListener {
    RecyclerView rvService;

    /**
     * Decoded once in onCreate and shared by every rebuilt row as its right-hand icon.
     */
    Bitmap emergencyCallBitmap;
    Bitmap emergencyAutoInsertionBitmap;

    /**
     * Holds title rows and content rows in display order. The adapter's click positions index this
     * list directly, so it must only change together with a new adapter.
     */
    List<ServiceRecyclerViewItem> serviceRecyclerViewItems = new ArrayList<>();
    // Constructor
    public Alarms()
    {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarms);

        // Initialize emergency images for emergency call and emergency auto-insertion
        emergencyCallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.emergency_call);
        emergencyAutoInsertionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.emergency_auto_insertion);

        //Get RecyclerView
        rvService = findViewById(R.id.rv_service);

        //Set Layout as Linear Layout
        rvService.setLayoutManager(new LinearLayoutManager(this));

        rvService.setHasFixedSize(true);

        rvService.addItemDecoration(new DividerItemDecoration(this, LinearLayout.VERTICAL));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removeListener in onStop, so onAlarmsUpdated arrives only between onStart
        // and onStop.
        UCFServiceManager.getInstance().addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Opening the list clears the pending alarm notification. The visible flag set next is
        // cleared again in onStop.
        UCFAppService.getInstance().removeAlarmNotification();

        UCFCustoms.getInstance().setAlarmsActivityVisible(true);

        this.populateList();
    }

    /**
     * Rebuilds serviceRecyclerViewItems from scratch and attaches a new adapter each time. With no
     * alarms, the rows go and the placeholder view is shown.
     */
    private void populateList() {
        if (UCFServiceManager.getInstance().getAllAlarms().isEmpty()) {
            findViewById(R.id.no_alarm_view).setVisibility(View.VISIBLE);
            serviceRecyclerViewItems.clear();
            rvService.setAdapter(null);
        } else {
            findViewById(R.id.no_alarm_view).setVisibility(View.GONE);

            List<UCFAlarm> sortedAlarms = UCFServiceManager.getInstance().getAllAlarms();
            // Comparing u2 to u1 reverses the natural date order, so the newest alarm comes first.
            // This order is what lets the day headings below be added in a single pass.
            Collections.sort(sortedAlarms, (u1, u2) -> u2.getDateTime().compareTo(u1.getDateTime()));

            // Starts below any day count of zero or more, so the first alarm always gets a
            // heading. Because the alarms run newest first, the day count never shrinks, so a
            // heading is added only when the count grows. For day counts 0, 0 and 2 you get
            // headings before the first and third rows.
            int lastDayPast = -1;

            serviceRecyclerViewItems.clear();
            for (UCFAlarm alarm : sortedAlarms) {
                // Get difference in days to today
                Date alarmDate = alarm.getDateTime();
                Calendar alarmCalendar = Calendar.getInstance();
                alarmCalendar.setTime(alarmDate);
                int todayDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                // Days back from today, by day of year. Today on day 120 and an alarm on day 118
                // give 2. An alarm of an earlier year adds the days of each year up to this one.
                int currentDayPast = todayDayOfYear - alarmCalendar.get(Calendar.DAY_OF_YEAR);
                // Each year the alarm lies behind today adds that year's real length, and then the
                // calendar is moved forward one year. For example, take today as day 3 and an
                // alarm on day 364 of a 365-day year: 3 - 364 = -361, plus 365 gives 4.
                for (; alarmCalendar.get(Calendar.YEAR) < Calendar.getInstance().get(Calendar.YEAR); alarmCalendar.add(Calendar.YEAR, 1))
                    currentDayPast += alarmCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);

                boolean isNewDate = false;
                if (currentDayPast > lastDayPast) {
                    lastDayPast = currentDayPast;
                    isNewDate = true;
                }

                if (isNewDate) {
                    // A count of zero means the alarm is from today and uses the localized "today"
                    // label. Any other count uses the alarm's medium date string.
                    if (currentDayPast == 0){
                        serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(ServiceRecyclerViewItem.Type.TITLE, getString(R.string.cf_today)));
                    } else {
                        serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(ServiceRecyclerViewItem.Type.TITLE, alarm.getMediumLocalDateString(false)));
                    }
                }

                /* Alarm type can be shown only for advanced service (CFWI) */
                String subtitle = null;
                UCFService alarmService = UCFServiceManager.getInstance().getServiceById(alarm.getServiceId());
                // If the service lookup fails, there is no subtitle. Only the reset state is added
                // as text.
                if (alarmService != null && alarmService.getType() == UCFService.Type.SER_CFWI) {
                    subtitle = alarmTypeToLocalizedString(alarm.getType());
                }

                String alarmState = null;
                if (alarm.getState() != null && alarm.getState().equals(UCFAlarm.StateType.RESET)) {
                    alarmState = getString(R.string.cf_alarm_state_reset).toLowerCase();
                }

                // The subtitle is built as follows: with both parts it is "type (reset)", with one
                // part it is that part alone, and with neither it is null. The icon shows the
                // emergency-call image ahead of the auto-insertion image when both flags are set.
                serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(
                        alarm.getId(),
                        ServiceRecyclerViewItem.Type.CONTENT,
                        alarm.getShownSender(),
                        subtitle != null || alarmState != null ? (subtitle != null ? subtitle + (alarmState != null ? " (" + alarmState + ")" : "") : alarmState) : null,
                        alarm.getShortLocalTimeString(),
                        null,
                        null,
                        alarm.isEmergencyCallEnabled() ? emergencyCallBitmap : (alarm.isEmergencyAutoInsertionEnabled() ? emergencyAutoInsertionBitmap : null),
                        alarm.getTime()
                ));
            }

            // A tap on the row and a tap on its right image both lead to the same emergency check.
            ServiceRecyclerViewAdapter.OnItemClickListener onClickListener = new ServiceRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onClick(int position) {
                    Alarms.this.onItemClick(position);
                }

                @Override
                public void onRightImageClick(int position) {
                    Alarms.this.onItemClick(position);
                }
            };

            ServiceRecyclerViewAdapter adapter = new ServiceRecyclerViewAdapter(serviceRecyclerViewItems, this, onClickListener);
            rvService.setAdapter(adapter);
        }
    }

    private String alarmTypeToLocalizedString(UCFAlarm.Type type) {
        // The alarm type's value is used as an index into the localized cf_alarm_types array, so
        // the array order must follow the type values.
        return getResources().getStringArray(R.array.cf_alarm_types)[type.getValue()];
    }

    private void onItemClick(int position) {
        // The alarm is looked up again by the row's id. Rows whose id maps to no alarm, and alarms
        // with neither emergency flag, are ignored.
        UCFAlarm alarm = UCFServiceManager.getInstance().getAlarmById(serviceRecyclerViewItems.get(position).getId());
        if (alarm != null && (alarm.isEmergencyCallEnabled() || alarm.isEmergencyAutoInsertionEnabled())) {
            startEmergencyCallOrAutoinsertion(position);
        }
    }

    private void startEmergencyCallOrAutoinsertion(int position) {
        Log.d("[Alarms] Performing emergency call/auto-insertion...");

        // If there is an active call, prevent the user from making an emergency call/auto-insertion
        if (UCFCallManager.getInstance().isPhoneCallActive()) {
            Log.w("[Alarms] Unable to perform emergency call/auto-insertion during an active phone call!");

            Toast.makeText(getApplicationContext(),getString(R.string.cf_intercom_alert_phonecall),Toast.LENGTH_SHORT).show();
            return;
        }

        String serviceRecyclerViewItemId = serviceRecyclerViewItems.get(position).getId();
        UCFAlarm alarm = UCFServiceManager.getInstance().getAlarmById(serviceRecyclerViewItemId);
        if (alarm != null) {
            UCFService service = UCFServiceManager.getInstance().getServiceById(alarm.getServiceId());

            if (service != null) {
                // When both flags are set, the emergency-call contact is chosen. The same flag
                // later decides which call screen opens.
                UCFServiceContact contact = service.getContactByCallTypeAndTopologicalCode(
                        alarm.isEmergencyCallEnabled() ? "emergency_call" : "emergency_auto_insertion",
                        alarm.getTopologicalCode());

                if (contact != null) {
                    Log.d("[Alarms] Starting emergency call/auto-insertion...");
                    // The screen switches only if callContact reports success. Otherwise the list
                    // stays open with nothing logged.
                    if (UCFCallManager.getInstance().callContact(contact.getId())) {
                        Intent intent = new Intent(this, alarm.isEmergencyCallEnabled() ? InCall.class : AutoInsertion.class);
                        this.finish();
                        startActivity(intent);
                    }
                } else {
                    Log.e("[Alarms] Contact for emergency call/auto-insertion does not exist!");
                }
            } else {
                Log.e("[Alarms] Service for emergency call/auto-insertion does not exist!");
            }
        } else {
            Log.e("[Alarms] Wrong serviceRecyclerViewItemId!");
        }
    }

    @Override
    public void onAlarmsUpdated() {
        // Called by the service manager's listener; rebuilds all rows and sets a new adapter.
        populateList();
    }

    @Override
    protected void onStop() {
        super.onStop();

        UCFCustoms.getInstance().setAlarmsActivityVisible(false);

        // Stops the updates registered in onStart.
        UCFServiceManager.getInstance().removeListener(this);
    }
}
