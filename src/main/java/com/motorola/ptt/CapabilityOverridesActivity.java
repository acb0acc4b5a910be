/*
 * Shows two checkboxes that switch capability overrides on or off through CapabilityManager: one
 * for the device's own capabilities and one for assuming all capabilities for targets. Each box
 * starts from the manager's current override state. Every later toggle is passed straight to the
 * matching setter, so a change takes effect at once with no save step.
 */
package com.motorola.ptt;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.logger.OLog;

public class CapabilityOverridesActivity extends BaseActivity {

   private static final String TAG = CapabilityOverridesActivity.class.getSimpleName();

   private CapabilityManager capabilityManager;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.capability_settings);
      Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.tool_bar);
      setSupportActionBar(mActionBarToolbar);
      // The toolbar shows neither an up arrow nor a home icon.
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      getSupportActionBar().setDisplayShowHomeEnabled(false);

      CheckBox cbSelfAllowAll = (CheckBox) findViewById(
            R.id.capability_settings_self_allow_all);
      CheckBox cbTargetsAssumeAll = (CheckBox) findViewById(
            R.id.capability_settings_targets_assume_all);

      capabilityManager = CapabilityManager.getInstance(this);

      // The initial state is set before the listeners are attached, so loading it does not call
      // the setters.
      cbSelfAllowAll.setChecked(capabilityManager.areSelfCapsOverridden());
      cbTargetsAssumeAll.setChecked(capabilityManager.areTargetsCapsOverridden());

      cbSelfAllowAll.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView,
               boolean isChecked) {
            capabilityManager.setOwnCapabilitiesOverridden(isChecked);
         }
      });

      cbTargetsAssumeAll.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView,
               boolean isChecked) {
            // Only target changes are logged, as a warning naming whether the override is being
            // set or reset.
            OLog.w(TAG, (isChecked ? "Overriding " : "Resetting ") + "target capabilities");
            capabilityManager.setTargetCapabilitiesOverridden(isChecked);
         }
      });
   }
}
