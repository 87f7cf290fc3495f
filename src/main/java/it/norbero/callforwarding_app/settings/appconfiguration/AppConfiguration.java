/*
 * Binds two switches to flags stored in the UCFCustoms singleton and opens the advanced
 * configuration screen. The off switch is inverted, so checked means incoming is not disabled, and
 * the Wi-Fi-only switch can only be changed while the off switch is checked.
 */
package it.norbero.callforwarding_app.settings.appconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;

public class AppConfiguration extends UCFGenericActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_configuration);
        final SwitchCompat switch_off = findViewById(R.id.switch_off);
        final SwitchCompat switch_wifi = findViewById(R.id.switch_wifionly);
        switch_off.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                switch_wifi.setEnabled(isChecked);
                // Unchecking writes setIncomingDisable(true); checking writes false.
                UCFCustoms.getInstance().setIncomingDisable(!switch_off.isChecked());
            }
        });
        switch_wifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                UCFCustoms.getInstance().setWifiOnly(isChecked);
            }
        });
        // The listeners are attached first, so restoring a state that differs from the layout
        // default fires them and writes the same stored value back.
        switch_off.setChecked(!UCFCustoms.getInstance().getIncomingDisable());
        switch_wifi.setChecked(UCFCustoms.getInstance().getWifiOnly());
        // Needed because setChecked does not fire the listener when the state is unchanged, so the
        // enabled state would otherwise stay at its layout default.
        switch_wifi.setEnabled(switch_off.isChecked());
        findViewById(R.id.advanced_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), AppConfigurationAdvanced.class);
                AppConfiguration.this.startActivityForResult(intent, 1600);
            }
        });
    }
}
