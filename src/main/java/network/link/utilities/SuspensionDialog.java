/*
 * Shows a dialog listing suspended peers by id while at least one peer is suspended, and lets the
 * user disconnect a peer or stop the Node. onActivityCreate must run first, because it builds the
 * adapter and dialog that the other methods use. onSuspend, onResumeOrDisconnect and onStop update
 * the list under LOCK and show or hide the dialog as the list becomes non-empty or empty.
 */
package network.link.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import network.link.Node;
import network.link.platform.Platform;

public final class SuspensionDialog {

	private static final Object LOCK = new Object();
	
	private static AlertDialog dialog;
	
	static boolean suspended;
	static Node node;
	static AbstractListAdapter<Integer> listAdapter; // id
	
	public static void onActivityCreate(final Context context, Node node, int dialogTitleId, int negativeButtonId) {
		
		SuspensionDialog.node = node;
 
		listAdapter = new AbstractListAdapter<Integer>(context, android.R.layout.simple_list_item_1) {

			@Override
			protected void updateView(View itemLayout, int position, Integer id) {
				
				((TextView) itemLayout.findViewById(android.R.id.text1)).setText(SuspensionDialog.node.getName(id));
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(dialogTitleId);
		
		builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				SuspensionDialog.node.disconnect(listAdapter.getItem(which));
			}
		});
		
		builder.setNegativeButton(negativeButtonId, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			
				SuspensionDialog.node.stop();
			}
		});
		
		dialog = builder.create();
		
		// keep the dialog visible while any peer is still suspended
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				
				if (suspended) show();
			}
		});
	}
	
	public static void onActivityResume() {
		
		if (dialog != null) {
			
			// Brings the dialog's visibility back in line with the suspended flag.
			if (suspended && !dialog.isShowing()) show();
			else if (!suspended && dialog.isShowing()) hide();
		}
	}
	
	public static void onSuspend (int id) {
		
		synchronized (LOCK) {
			
			// The adapter does not filter duplicates, so an id suspended twice is listed twice and
			// needs two onResumeOrDisconnect calls to clear.
			listAdapter.add(id);
			
			if (!suspended) {

				suspended = true;
				show();
			}
		}
	}

	public static void onResumeOrDisconnect (int id) {
		
		synchronized (LOCK) {
			
			// The int id is boxed to an Integer, so remove(E) drops the first equal element rather
			// than the item at that index.
			listAdapter.remove(id);
			
			if (listAdapter.isEmpty()) {
				
				suspended = false;
				hide();
			}
		}
	}
	
	public static void onStop() {
		
		synchronized (LOCK) {
			
			listAdapter.clear();
			
			if (suspended) {
				
				suspended = false;
				hide();
			}
		}
	}
	
	static void show() {
	
		// Any exception from show or dismiss is logged and swallowed, so callers never see it.
		try { dialog.show(); } catch (Exception ex) { Platform.log(ex); }
	}
	
	private static void hide() {
		
		try { dialog.dismiss(); } catch (Exception ex) { Platform.log(ex); }
	}
}
