/*
 * Main activity that loads a kernel module exposing gesture control files under mod_dir, lists
 * those gestures and keeps their settings in SharedPreferences. onCreate wires the views
 * (initialize), reads the gesture files into the adapter (add_gestures) and checks for conflicting
 * installs (check_versions). Turning the load switch on calls start, which either reuses a module
 * whose status file already exists, insmods a previously built module, or hands module_list to
 * PGMModule.load behind a progress dialog. Each of those successful paths ends in start_finish,
 * which writes "enable" to the status file, replays stored settings through apply_config and may
 * rebuild the list. The context, adapter, switch, status view and prefs live in static fields
 * shared with the static methods, so initialize must run before any of them.
 */
package net.dralenix.pgm2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import me.paranoid.jniexec.JNIExec;
import me.paranoid.utils.utils;

public class PGM2 extends Activity {

	private static Context mContext;

	private static ProgressDialog mProgressDialog;

	/**
	 * The PGM2_MOD_DIR environment variable overrides the default control directory.
	 */
	public static final String mod_dir = System.getenv("PGM2_MOD_DIR") != null ? System.getenv("PGM2_MOD_DIR") : "/proc/dralenix";

	/**
	 * Ordered candidate list for PGMModule.load: the key is an optional regular expression (null
	 * for the first three entries) and the value is the module name; addLast keeps the listed
	 * order.
	 */
	private static final LinkedList<AbstractMap.SimpleEntry<String,String>> module_list = new LinkedList<AbstractMap.SimpleEntry<String,String>>() {{
		addLast(new AbstractMap.SimpleEntry<String,String>(null, "mod_stock"));
		addLast(new AbstractMap.SimpleEntry<String,String>(null, "mod_stock-trace"));
		addLast(new AbstractMap.SimpleEntry<String,String>(null, "mod_stock-notrace"));
		addLast(new AbstractMap.SimpleEntry<String,String>(".*franco.*", "mod_franco"));
		addLast(new AbstractMap.SimpleEntry<String,String>(".*faux.*", "mod_faux"));
		addLast(new AbstractMap.SimpleEntry<String,String>(".*(SKL|KUBO|AK).*", "mod_ak-stable"));
		addLast(new AbstractMap.SimpleEntry<String,String>(".*mpokang.*", "mod_mpokang"));
	}};

	public static String data_dir = null;

	/**
	 * Set to false when the package name contains "free"; it gates the start-at-boot option.
	 */
	private static boolean __FULL = true;

	public static final String pref_name = "settings";
    public static SharedPreferences pref;

	private static PGMAdapter adapter;
	private ExpandableListView list;
	private static Switch load;
	private CheckBox start_at_boot;
	private static TextView status;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if(getPackageName().contains("free")) {
			utils.log("packageName = " + getPackageName());
			__FULL = false;
		}
		mContext = this;
		// data_dir must be set before check_versions, because dumb_check skips its prompt while
		// data_dir is null.
		data_dir = getApplicationContext().getFilesDir().getAbsolutePath();
		initialize();
		add_gestures();
		// The risk warning appears whenever no dralenix.ko exists in the app's files directory.
		File f = new File(data_dir + "/dralenix.ko");
		if(!f.exists()) {
			utils.dialog(mContext, "Warning", "This module might break your device, it might reboot it, freeze, hang or make you a sandwich. Either way I do not take any responsibility for any damages it might cause. <b>Use at your own risk.</b>");
		}

		check_versions();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		utils.log("");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		utils.log("");
		Intent intent;
		Uri data;
		switch (item.getItemId()) {
			case R.id.menu_info:
				intent = new Intent(Intent.ACTION_VIEW);
				data = Uri.parse("http://forum.gesture-app.example/");
				intent.setData(data);
				startActivity(intent);
				break;
			case R.id.menu_help:
				intent = new Intent(Intent.ACTION_VIEW);
				data = Uri.parse("http://forum.gesture-app.example/viewtopic.php?f=14&t=562");
				intent.setData(data);
				startActivity(intent);
				break;
			case R.id.menu_buy:
				// The store page opens only when PGMModule reports that the app is not unlocked.
				if(PGMModule.is_unlocked()) {
					utils.toast(mContext, "You already have unlocked version :D");
				} else {
					intent = new Intent(Intent.ACTION_VIEW);
					data = Uri.parse("market://details?id=net.dralenix.pgm2");
					intent.setData(data);
					startActivity(intent);
				}
				break;
		}
		return false;
	}

	void dumb_check() {
		// Runs when the module status file exists but PGMModule reports the app as not unlocked,
		// and the data directory does not name the free package; the user is then offered a
		// reboot.
		if(new File(mod_dir + "/status").exists() && !PGMModule.is_unlocked() && data_dir != null && !data_dir.contains("pgm2free")) {
			final DialogInterface.OnClickListener reboot = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Any nonzero exit code from the reboot command shows the manual-reboot
					// message.
					if(JNIExec.exec_cmd("reboot") != 0) {
						utils.dialog(mContext, "Error", "I wasn't able to perform reboot, please <u>do it manually</u>.");
					}
				}
			};
			utils.dialog(
					mContext,
					"Error",
					"You are using an unlocked version of the app, but the limited, free module seems to be working, <u>reboot is required</u><br><br><b>Do you want to reboot now?</b>",
					"Yes", reboot,
					"No", null,
					null, null);
		}
	}

	void check_versions() {
		// Both the free and the full package data directories exist, so the user is offered
		// removal of the free one.
		if(new File("/data/data/net.dralenix.pgm2free").exists() && new File("/data/data/net.dralenix.pgm2").exists()) {
			final DialogInterface.OnClickListener uninstaller = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Success requires both a zero exit code from pm and the free data directory
					// actually being gone afterwards.
					if(JNIExec.exec_cmd("LD_LIBRARY_PATH=/vendor/lib:/system/lib pm uninstall net.dralenix.pgm2free") == 0 && !new File("/data/data/net.dralenix.pgm2free").exists()) {
						final DialogInterface.OnClickListener reboot = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(JNIExec.exec_cmd("reboot") != 0) {
									utils.dialog(mContext, "Error", "I wasn't able to perform reboot, please <u>do it manually</u>.");
								}
							}
						};
						utils.dialog(
								mContext,
								"Info",
								"Reboot is <b><u>required</u></b>.<br><br><b>Do you want to reboot now?</b>",
								"YES", reboot,
								"NO", null,
								null, null);
					} else {
						utils.dialog(
								mContext,
								"Error",
								"Uninstall failed :(<br><u>Please uninstall Free version and <b>reboot</b></u>");
					}
				}
			};
			utils.dialog(
					mContext,
					"WARNING",
					"You seem to have two versions installed, this won't work.<br><br><b>Do you want me to uninstall the free version?</b>",
					"YES", uninstaller,
					"NO", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling fires the OnCancelListener below, so declining still
							// leads to dumb_check, as in the else branch.
							dialog.cancel();
						}
					},
					null, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dumb_check();
						}
					});
		} else {
			dumb_check();
		}
	}

	/**
	 * Rebuilds the adapter from the g_* files in mod_dir and shows a status message when none are
	 * found. On IOException the whole pass is retried: retry counts 5,4,3,2,1,0 give six attempts.
	 * Before each attempt it sleeps (5 - retry) * 100 ms, that is 0, 100, ... 500 ms. Each attempt
	 * clears the adapter first, so a partial pass leaves no duplicates.
	 */
	static synchronized void add_gestures() {
		int retry = 5;
		boolean success;
		do {
			success = true;
			utils.log("Adding gestures, try #" + (4 - retry));
			utils.sleep((5 - retry) * 100);
			adapter.clear();
			File dir = new File(mod_dir);
			// Returns early without calling notifyDataSetChanged; the message tells the user the
			// module directory is absent.
			if (!dir.exists()) {
				status.setText("No gestures found - module not working or not enabled");
				status.setVisibility(View.VISIBLE);
				return;
			}
			for (File f : dir.listFiles()) {
				if (!f.getName().startsWith("g_") || !f.isFile())
					continue;

				try (BufferedReader br = new BufferedReader(new FileReader(f))) {

					// Each gesture file starts with three "key = value" lines giving name,
					// description and enabled flag; for example "enabled = 1" splits into
					// ["enabled", "1"] and yields true.
					String name = br.readLine().split("\\s=\\s",2)[1];
					String desc = br.readLine().split("\\s=\\s",2)[1];
					boolean enabled = Integer.parseInt(br.readLine().split("\\s=\\s",2)[1]) == 1;
					SharedPreferences.Editor e = pref.edit();
					// The kernel's enabled state is mirrored into prefs as "<name>:enabled", which
					// apply_config later writes back as "enabled 1" or "enabled 0".
					e.putString(name + ":enabled", enabled ? "1" : "0");
					adapter.add(name, desc, enabled);
					e.commit();
				} catch (IOException e) {
					success = false;
				}
			}
		} while (!success && (retry-- > 0));

		utils.log("success = " + success);
		adapter.notifyDataSetChanged();

		if (adapter.getGroupCount() == 0) {
			status.setText("No gestures found - module not enabled");
			status.setVisibility(View.VISIBLE);
		} else {
			status.setVisibility(View.GONE);
		}
	}

	/**
	 * Assigns the static view, prefs and adapter fields, which add_gestures and the start/stop
	 * paths depend on.
	 */
	void initialize() {
		list = findViewById(R.id.list);
		load = findViewById(R.id.load);
		start_at_boot = findViewById(R.id.start_at_boot);
		status = findViewById(R.id.status);

		pref = getSharedPreferences(pref_name, MODE_PRIVATE);
		adapter = new PGMAdapter();
		list.setAdapter(adapter);
		list.setItemsCanFocus(true);

		// The switch reflects whether the slide2wake control file exists. It is set before the
		// listener is attached, so this initial state does not trigger start or stop.
		File f = new File(mod_dir + "/g_slide2wake");
		if (f.exists()) {
			load.setChecked(true);
		} else {
			load.setChecked(false);
		}

		load.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean enabled) {
				utils.log("enabled = " + enabled);
				if(!enabled) {
					stop(mContext);
				} else {
					if(!start(mContext, pref, false)) {
						// if we fail to load, reset the switch
						load.setChecked(false);
						utils.dialog(mContext, "Error", "I can't load module. Maybe your kernel changed, or it's incompatible with this mod. Try uninstalling and reinstalling again.");
					}
				}
				adapter.clear();
				adapter.notifyDataSetChanged();
				add_gestures();
			}
		});

		start_at_boot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In the free variant the box is forced back to unchecked, and the dialog's "Buy
				// Full" button opens the store page.
				if(__FULL) {
					boolean status = ((CheckBox) v).isChecked();
					start_on_boot(status);
				} else {
					utils.dialog(mContext, "Free version!", "This option is not available in free version!","OK :(", null, "Buy Full", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
						                    int which)
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							Uri data = Uri
									.parse("market://details?id=net.dralenix.pgm2");
							intent.setData(data);
							((AlertDialog) dialog).getContext()
									.startActivity(intent);
						}
					}, null, null);
					((CheckBox) v).setChecked(false);
                }
			}
		});

		// The boot flag is stored as the string "true" or "false" under "status:enable";
		// apply_config skips every "status" key.
		if(pref.getString("status:enable","false").equals("true")) {
			start_at_boot.setChecked(true);
		}

		@SuppressWarnings("unchecked")
		Map<String, String> m = (Map<String, String>) pref.getAll();
		for(String key : m.keySet()) {
			utils.log("key=[" + key + "] value=[" + m.get(key) + "]");
		}
		if(!(new File(utils.files_dir(this) + "/deprecated").exists())) {
			new DeprecatedAlert(this);
		}
	}

	void start_on_boot(boolean set) {
		SharedPreferences.Editor e = pref.edit();
		e.putString("status:enable", set ? "true" : "false");
		e.commit();
	}

    /**
     * When boot is true, only a previously built module is tried, and any failure returns false.
     * Otherwise, a failing built module is reset and the whole module_list search starts. In that
     * case true is returned as soon as the search begins, before its outcome is known; a later
     * failure is reported through onFinished, which unchecks the switch.
     */
    static boolean load_module(final Context context, boolean boot) {
        String module_path = PGMModule.get_data_dir(context) + "/dralenix.ko";
        if(new File(module_path).exists()) {
            if(PGMModule.insmod(module_path)) {
                utils.log("Previously created module insmodded fine :-)");
                start_finish(context.getSharedPreferences(pref_name, Context.MODE_PRIVATE));

                return true;
            } else if(boot) {
                utils.log("failed to load previously created module, bailing...");
                return false;
            } else {
                utils.log("Previously created module failed to load... resetting and starting over");
                PGMModule.reset(context);
            }
        } else {
            if(boot) {
                utils.log("No previously created module found, bailing...");
                return false;
            }
        }
        utils.log("we need to check all modules :/");
        // The progress dialog needs a window, so this search path needs an Activity context.
        mProgressDialog = ProgressDialog.show(context, "Loading", "Loading module...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
		PGMModule.load(context, module_list, new PGMModule.ModuleLoadingListener() {
			@Override
			public void onModuleFailed(String module, int total) {
				utils.log("Module: " + module + " failed to load...");
				mProgressDialog.setMessage(Html.fromHtml("module <b>" + module + "</b> <font color='red'><b>failed</b></font>"));
				// Each failed candidate advances the bar by 10.
				mProgressDialog.incrementProgressBy(10);
			}
			@Override
			public void onModuleSucceeded(String module) {
				utils.log("Module: " + module + " loaded...");
				mProgressDialog.setMessage(Html.fromHtml("module <b>" + module + "</b> <font color='green'><b>loaded</b></font>"));
			}
			@Override
			public void onFinished(String module) {
				// A null module means no candidate loaded.
				if(module == null) {
					utils.log("Failed to load any module... bummer...");
					mProgressDialog.dismiss();
					utils.dialog(mContext, "FAIL", "I was unable to load any module, your kernel seems to be unsupported<br><br>You can seek help on support forum: http://forum.gesture-app.example/");
					load.setChecked(false);
				} else {
					utils.log("Module: " + module + " loaded!");
					// Uses the static pref; start_finish then dismisses the progress dialog and
					// rebuilds the list.
					start_finish(pref);
				}
			}
		});
        return true;
    }

    static synchronized boolean start(Context context, SharedPreferences pref, boolean boot) {
        if(!PGMModule.kernel_version_ok(context)) {
			utils.log("kernel version changed - resetting");
			PGMModule.reset(context);
			if(boot) {
				utils.log("Boot mode - not loading module - trying to omit bootloop");
				// in case we are in bootloop here... best leave it when we get
				// a chance to reset manually from the app
				return false;
			}
		}
		// In case we are restarting, either by boot or by a manual starting
		// from a force closed (or otherwise crashed) app, module might be running.
		// Therefor, no reason to load it again, we can just say ok :)
		if(new File(mod_dir + "/status").exists()) {
			start_finish(pref);
			return true;
		}
		return load_module(context, boot);
    }

	/**
	 * Waits for the module's status file, then enables the module and applies the stored settings.
	 * The pause grows as (10 - (retry - 1)) * 100 ms: 100 ms at retry 10 up to 1000 ms at retry 1.
	 * Ten waits total at most 5500 ms. "enable" is written even if the file never appeared, and
	 * the IOException is only printed.
	 */
	public static void start_finish(SharedPreferences pref) {
        int retry = 10;
		utils.log("Trying to enable the module");
		do {
			// Sleep for a growing amount of time until the status file
			// appears or we run out of tries.
			if(new File(mod_dir + "/status").exists())
				break;

			utils.log("Module status file still not exists... try=" + (retry - 1));
			utils.sleep((10 - (retry - 1)) * 100);
		} while(--retry > 0);
		try {
			FileWriter fw = new FileWriter(new File(mod_dir + "/status"));
			fw.write("enable");
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		apply_config(pref);
		// mProgressDialog is non-null only after load_module has started its search; only then is
		// the dialog dismissed and the list rebuilt here.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			adapter.clear();
			adapter.notifyDataSetChanged();
			add_gestures();
		}
	}

	/**
	 * Writes "disable" to the status file; the module itself stays loaded, and write errors are
	 * only printed.
	 */
	static synchronized void stop(Context context) {
		try {
			FileWriter fw = new FileWriter(new File(mod_dir + "/status"));
			fw.write("disable");
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one command to /proc/dralenix/g_<mod>, for example mod_write("slide2wake", "enabled
	 * 1"). Returns false if the write throws.
	 */
	static boolean mod_write(String mod, String s) {
		utils.log("mod_write(" + mod + ", " + s + ")");
		try (FileWriter fw = new FileWriter(new File(mod_dir + "/g_" + mod))) {
			fw.write(s);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Replays each stored "mod:setting" pref as "setting value" into g_mod. For example,
	 * "slide2wake:enabled" = "1" writes "enabled 1" to g_slide2wake. Keys without a colon, keys
	 * under "status" and empty values are skipped; failed writes are only logged.
	 */
	public static void apply_config(SharedPreferences pref) {
		/* first, let's walk through the config and see what is saved */
		@SuppressWarnings("unchecked")
		Map<String, String> m = (Map<String, String>) pref.getAll();
		for(String key : m.keySet()) {
			utils.log("damn: " + key);
			if(!key.contains(":")) {
				continue;
			}
			// Limit 2 splits at the first colon only, so a setting name may itself contain colons.
			String[] parts = key.split(":", 2);
			String mod = parts[0];
			String setting = parts[1];
			String value = m.get(key);
			if(value == null)
				continue;
			if (mod.equals("status"))
				continue;
			if(value.length() < 1) {
				continue;
			}
			utils.log("Applying config: " + mod + " " + setting + "=" + value);
			if (!mod_write(mod, setting + " " + value)) {
				utils.log("    ^^^ fail");
			}
		}
	}

	/* settings_save
	 * @mod_name - which module
	 * @config - key = item name
	 */
	public static void settings_save(String mod_name, HashMap<String, String> config) {
		utils.log("Saving settings");
		SharedPreferences.Editor e = pref.edit();
		for(String key : config.keySet()) {
			if(config.get(key).length() > 0) {
				e.putString(mod_name + ":" + key, config.get(key));
			} else {
				e.remove(mod_name + ":" + key);
			}
			e.commit();
			utils.log("Saving setting: " + mod_name + ":" + key + "=" + config.get(key));
		}
	}
}
