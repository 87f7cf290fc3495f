/*
 * Looks up a missed call through the UCFServiceManager singleton, using the id in the launching
 * intent. It then fills the title, an HTML subtitle and, when present, the snapshot image.
 */
package it.norbero.callforwarding_app;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.models.UCFMissedCall;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

/**
 * One missed call, named by the "missed_call_id" extra: service, caller, time and the snapshot the
 * device sent for it.
 */
public class MissedCall extends UCFGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missed_call);

        UCFMissedCall missedCall = UCFServiceManager.getInstance().getMissedCall(getIntent().getStringExtra("missed_call_id"));
        ((TextView) findViewById(R.id.title)).setText(missedCall.getServiceName());
        String details = missedCall.getMediumLocalDateTimeString();
        // A caller line is prefixed only when a non-empty caller is known: the cf_from label, the
        // caller in italics and a line break, then the date. The whole string is then parsed as
        // HTML.
        if (missedCall.getCaller() != null && !missedCall.getCaller().isEmpty())
            details = getString(R.string.cf_from) + ": <i>" + missedCall.getCaller() + "</i><br>" + details;
        ((TextView) findViewById(R.id.subtitle)).setText(Html.fromHtml(details));

        // The snapshot may not have arrived; the details are shown anyway.
        if (missedCall.getBase64Snapshot() != null) {
            // The snapshot is stored as Base64 text; it is decoded to bytes, then to a bitmap over
            // the full byte length.
            byte[] snapshot = Base64.decode(missedCall.getBase64Snapshot(), Base64.DEFAULT);
            ((ImageView) findViewById(R.id.snapshot)).setImageBitmap(BitmapFactory.decodeByteArray(snapshot, 0, snapshot.length));
        }
    }
}
