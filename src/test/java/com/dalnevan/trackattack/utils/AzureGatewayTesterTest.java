package com.dalnevan.trackattack.utils;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.fragment.BackendTestFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AzureGatewayTesterTest {

	@Test
	public void backendSelfTestPassesEveryStepAgainstTheServerReplacement() throws Exception {
		MainActivity main = Screens.main();
		// the self-test reads the leaderboard of Kent Raceway, so one session there is on the server
		assertTrue(com.dalnevan.trackattack.data.azure.AzureGateway2.upsert(Screens.session()));
		// the alpha builds' "Backend test" tab; this build has no such tab, so the fragment is shown alone
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BackendTestFragment()).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		Screens.click(main, R.id.btn_run_the_test);
		final TextView txtLog = (TextView) main.findViewById(R.id.txt_log);
		Screens.waitUntil(() -> txtLog.getText().toString().contains("test completed"));
		String log = txtLog.getText().toString();
		Matcher m = Pattern.compile("TOTAL: (\\d+) PASSED:(\\d+)").matcher(log);
		assertTrue(log, m.find());
		assertTrue(log, Integer.parseInt(m.group(1)) > 0 && m.group(1).equals(m.group(2)));
	}
}
