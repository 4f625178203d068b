package com.weltador.game.tools;

import android.content.Intent;
import android.net.Uri;

import com.weltador.slg01.tools.R;

// Tells the player this game version is outdated and offers to go to the new one or exit.
class ShowOldGameDialogRunnable implements Runnable
{
	@Override
	public void run()
	{
		// Each run creates and shows a fresh dialog from the returned builder, so repeated runs
		// stack copies.
		ActivityTools.ShowDialog(ActivityTools.s_MainAct, R.string.notice_exit_title, R.string.notice_old_game, R.string.notice_goto_now, R.string.notice_exit_game,
				new Runnable()
				{
					public void run()
					{
						ActivityTools.s_MainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ActivityTools.s_MainAct.getPackageName())));
					}
				}, new Runnable()
				{
					public void run()
					{
						ActivityTools.s_MainAct.finish();
					}
				}).create().show();
	}
}
