/*
 * Shows a tabbed reports screen whose page 1 is a file explorer, plus a right-hand drawer with
 * details and actions for one report file. detalles_files_navigation stores the chosen file in
 * tmpFile, fills the drawer and opens it. The drawer's open, share, upload, rename and delete
 * entries all act on that stored file, so it must be set first; keeping the drawer locked closed
 * makes that method the only way to open it. Rename, delete and the options dialog reach the
 * explorer fragment through its pager tag to refresh or configure it. The class also formats byte
 * sizes, counts uses to trigger a rating prompt, and exposes the server base URL.
 */
package com.tallerex.architecture;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerex.architecture.sync.functions;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class generarReportes extends AppCompatActivity {
	
	DrawerLayout mDrawer;
	NavigationView navigationView;
	private ViewPagerAdapterReportes adapter;
	private ViewPager viewPager;
	/**
	 * File whose details the drawer shows; it is null until detalles_files_navigation runs, and
	 * the drawer actions, ReName and BorrarFile all use it.
	 */
	private File tmpFile;
	/**
	 * Options-menu entry that opens the explorer options dialog; it stays null until
	 * onCreateOptionsMenu runs, so every use of it checks for null.
	 */
	MenuItem infoItem;
	
	/**
	 * Read once when the class loads: the "tallerex.servidor" system property, or the built-in
	 * default, with "/excel/excel/php/" appended. A property value ending in "/" would therefore
	 * produce a double slash.
	 */
	private static final String urlbase = System.getProperty("tallerex.servidor", "https://www.reportes.example") + "/excel/excel/php/";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generar_reportes_main);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		
		// Crear adapter
		adapter = new ViewPagerAdapterReportes(getSupportFragmentManager(), getResources());
		
		// Sets el adapter on the viewPager
		viewPager.setAdapter(adapter);
		
		// ViewPager raises limits below 1 to 1, so the neighbouring pages stay created anyway.
		viewPager.setOffscreenPageLimit(0);
		
		// Iniciar el TabLayout
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}
			
			@Override
			public void onPageSelected(int position) {
				// El menu de opciones solo se muestra en la pagina de archivos
				if(position == 1) {
					// The page can change before the menu exists, and onCreateOptionsMenu repeats
					// this check for that case.
					if(infoItem != null) {
						infoItem.setVisible(true);
					}
				} else {
					if(infoItem != null) {
						infoItem.setVisible(false);
					}
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int i) {
			
			}
		});
		
		// Obtiene nombre de archivo sin ubicación
		getFile fileObra = new getFile(generarReportes.this,true);
		
		// getFile with true is used here only to get the obra's file name for the title.
		setTitle(fileObra.getNameObraFile() + " - Reportes");
		
		// Drawer panel
		mDrawer = (DrawerLayout) findViewById(R.id.drawer_layoutt);
		
		// bloqueo por default
		mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
		
		navigationView = (NavigationView) findViewById(R.id.nav_view2);
		
		// Navigation drawer lateral
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				
				int id = menuItem.getItemId();
				
				// Swiping cannot open the end drawer because it is locked closed, so tmpFile is
				// already set when any of these items is tapped.
				if(id == R.id.nav_open) {
					// Abrir archivo
					functions.openFile(tmpFile, generarReportes.this);
					mDrawer.closeDrawer(Gravity.END);
				} else if(id == R.id.nav_compartir) {
					functions.CompartirFile(tmpFile, generarReportes.this);
					mDrawer.closeDrawer(Gravity.END);
				} else if(id == R.id.nav_getURL) {
					// The drawer is passed along and is not closed here, unlike the open and share
					// branches.
					new UploadFileAsync(generarReportes.this, tmpFile, mDrawer).execute("");
				} else if(id == R.id.nav_file_renombra) {
					// ReName and BorrarFile close the drawer themselves, and only once the change
					// has been applied.
					ReName();
				} else if(id == R.id.nav_file_suprimir) {
					BorrarFile();
				}
				
				// Returning false leaves the tapped item unhighlighted in the drawer.
				return false;
			}
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_explorer, menu);
		infoItem = menu.findItem(R.id.action_settings);
		
		// Hides the entry when the activity starts on a page other than the explorer, because
		// onPageSelected has not fired yet at that point.
		if(viewPager.getCurrentItem() != 1) {
			infoItem.setVisible(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		
		if(id == R.id.action_settings) {
			opciones();
		} else if(id == android.R.id.home) {
			// The toolbar Up arrow closes this activity instead of navigating to a parent
			// activity.
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			case Fragment_ReporteGenerar.REQUEST_EXTERNAL_STORAGE: {
				
				// Grants are ignored here; without the first permission the screen cannot export,
				// so it shows a message and finishes.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permiso concedido
					
				} else {
					
					// permiso denegado
					Toast.makeText(generarReportes.this, "No es posible exportar a excel, no se concedió los premisos necesarios...", Toast.LENGTH_SHORT).show();
					finish();
				}
				
				return;
			}
			
		}
	}
	
	public void detalles_files_navigation(File tmpFile) {
		
		// This must happen before the drawer opens, because every drawer action reads this field.
		this.tmpFile = tmpFile;
		
		// openDrawer still works while the drawer is locked closed; the lock only stops the user
		// from swiping it open.
		mDrawer.openDrawer(Gravity.END);
		
		// Titulo encabezado de navigation view
		View navHeaderView = navigationView.getHeaderView(0);
		TextView Titulo = (TextView) navHeaderView.findViewById(R.id.titulo_file);
		Titulo.setText(tmpFile.getName());
		
		Menu menu = navigationView.getMenu();
		
		// tipo de archivo en navigation view
		MenuItem tools = menu.findItem(R.id.nav_item_file);
		TextView tools_msg = (TextView) tools.getActionView().findViewById(R.id.text_file2);
		tools_msg.setText("Hoja de cálculo");
		
		// Tamaño archivo navigation
		MenuItem item_file = menu.findItem(R.id.nav_item_file2);
		TextView item_msg1 = (TextView) item_file.getActionView().findViewById(R.id.text_file);
		item_msg1.setText("Tamaño:");
		
		TextView item_msg2 = (TextView) item_file.getActionView().findViewById(R.id.text_file2);
		// File.length() returns 0 for an empty or missing file, which shows no size.
		item_msg2.setText(convertToStringBytes(tmpFile.length()));
		
		// fecha de modificacion
		MenuItem item_file2 = menu.findItem(R.id.nav_item_file3);
		TextView item_msg12 = (TextView) item_file2.getActionView().findViewById(R.id.text_file);
		item_msg12.setText("Modificado:");
		
		// lastModified returns 0 for a missing file, which is the epoch start and so falls into
		// the older-year format below.
		Date lastModDate = new Date(tmpFile.lastModified());
		
		TextView item_msg22 = (TextView) item_file2.getActionView().findViewById(R.id.text_file2);
		item_msg22.setText(getDaysDifference(lastModDate));
		
		// Ruta del archivo
		MenuItem item_file3 = menu.findItem(R.id.nav_item_file4);
		TextView item_msg13 = (TextView) item_file3.getActionView().findViewById(R.id.text_file);
		item_msg13.setText("Ruta:");
		
		TextView item_msg23 = (TextView) item_file3.getActionView().findViewById(R.id.text_file2);
		item_msg23.setText(tmpFile.getAbsolutePath());
		
		
	}
	
	/**
	 * Builds a relative label for a timestamp by checking today first, then yesterday, then the
	 * current year, then any other date. Times use a 12-hour clock with an AM/PM marker, so today
	 * gives "Hoy 3:05 PM".
	 */
	private String getDaysDifference(Date fileDate) {
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(fileDate.getTime());
		
		Calendar now = Calendar.getInstance();
		
		final String timeFormatString = "h:mm aa";
		
		// hoy?
		if(now.get(Calendar.YEAR) == c.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)) {
			return "Hoy " + DateFormat.format(timeFormatString, c);
		}
		
		Calendar yesterday = Calendar.getInstance();
		// Subtracting a day through Calendar also moves the year back when today is the first day
		// of the year, so a file saved on the last day of the previous year still reads "Ayer".
		yesterday.add(Calendar.DATE, -1);
		if(yesterday.get(Calendar.YEAR) == c.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)) {
			return "Ayer " + DateFormat.format(timeFormatString, c);
		}
		
		if(now.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
			String fecha = DateFormat.format("E, dd/MMM/yyyy", c).toString();
			// Upper-cases only the first character and lower-cases the rest, so the weekday
			// becomes capitalised but the month abbreviation becomes lower case. This also applies
			// to future dates in the current year.
			fecha = fecha.substring(0, 1).toUpperCase() + fecha.substring(1).toLowerCase();
			return fecha;
		}
		
		// Dates from other years show no weekday and are not re-cased.
		return DateFormat.format("dd/MMM/yyyy", c).toString();
	}
	
	/**
	 * Units are binary (1 KB = 1024 B) and the first unit not larger than size is used. 1536 gives
	 * "1.5 KB" and 1023 gives "1,023 B" in an English locale. Sizes below 1 give null, as in the
	 * files list.
	 */
	public static String convertToStringBytes(long size) {
		
		// The units run from largest to smallest, so the first divisor that size reaches selects
		// the unit.
		long[] mArray = new long[]{TERA, GIGA, MEGA, KILO, 1};
		String[] mStrings = new String[]{"TB", "GB", "MB", "KB", "B"};
		
		if(size < 1) {
			return null;
		}
		
		String result = null;
		for(int i = 0; i < mArray.length; i++) {
			if(size >= mArray[i]) {
				result = format(size, mArray[i], mStrings[i]);
				break;
			}
		}
		
		return result;
	}
	
	private static String format(long value, long divider, String unit) {
		
		// Divides by the unit size and keeps at most one decimal with grouping separators; for
		// example 5,550,080 / 1,048,576 = 5.29 becomes "5.3 MB". Plain bytes skip the division.
		double result = divider > 1 ? (double) value / (double) divider : (double) value;
		
		return new DecimalFormat("#,##0.#").format(result) + " " + unit;
	}
	
	/**
	 * TERA is 1,099,511,627,776; every unit is an exact power of 1024.
	 */
	private static final long TERA = 1024L * 1024L * 1024L * 1024L;
	private static final long GIGA = 1024L * 1024L * 1024L;
	private static final long MEGA = 1024L * 1024L;
	private static final long KILO = 1024L;
	
	@Override
	public void onBackPressed() {
		// Solo para lateral
		
		if(mDrawer.isDrawerOpen(Gravity.END))
			mDrawer.closeDrawer(Gravity.END);
		else
			super.onBackPressed();
	}
	
	/**
	 * Asks for a new base name and renames tmpFile to that name plus ".xlsx" inside the folder the
	 * explorer page currently shows. The new name can be at most 50 characters.
	 */
	private void ReName() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(generarReportes.this);
		alert.setTitle("Renombrar");
		// Set an EditText view to get user input
		final EditText input = new EditText(generarReportes.this);
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
		// Every occurrence of ".xlsx" is removed from the name, not only the one at the end.
		input.setText(tmpFile.getName().replace(".xlsx", ""));
		input.setSelectAllOnFocus(true);
		alert.setView(input);
		
		alert.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				// An empty name closes the dialog and changes nothing.
				if(!input.getText().toString().equals("")) {
					
					Fragment_explorerFiles fragment_explorerFiles = (Fragment_explorerFiles) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 1);
					
					// The target folder comes from the explorer page, not from tmpFile's parent.
					File path = fragment_explorerFiles.getPathFolder();
					
					File to = new File(path, input.getText() + ".xlsx");
					
					if(to.exists()) {
						// An existing file with the same name as tmpFile means the name was left
						// unchanged, so nothing happens; a different existing file triggers the
						// conflict warning.
						if(!tmpFile.getName().equals(to.getName())) {
							ReName2();
						}
					} else {
						
						// If the rename fails, the list is not refreshed and the drawer stays
						// open.
						if(tmpFile.renameTo(to)) {
							fragment_explorerFiles.refresfFiles();
							mDrawer.closeDrawer(Gravity.END);
						}
					}
				}
				
			}
		});
		
		alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		
		AlertDialog mostrar = alert.create();
		// Resizes the dialog window so the keyboard does not cover the text field.
		mostrar.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mostrar.show();
		input.requestFocus();
	}
	
	/**
	 * Gives other code access to the drawer so it can close or query it.
	 */
	public DrawerLayout cerrarLateral() {
		return mDrawer;
	}
	
	/**
	 * Non-cancelable warning about a name clash; the rename was not done, and Aceptar simply
	 * dismisses it.
	 */
	private void ReName2() {
		android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(generarReportes.this);
		alert.setTitle("Renombrar");
		alert.setMessage("Esta ubicación ya contiene un archivo con el mismo nombre.");
		alert.setCancelable(false);
		
		alert.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
		
		alert.show();
	}
	
	private void BorrarFile() {
		
		android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(generarReportes.this);
		alert.setTitle("Eliminar archivo");
		alert.setMessage("Desea eliminar este archivo de forma permanente?");
		alert.setCancelable(false);
		
		alert.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				// The result of delete is ignored, so the list is refreshed and the drawer closed
				// even if the file remains.
				tmpFile.delete();
				Fragment_explorerFiles fragment_explorerFiles = (Fragment_explorerFiles) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 1);
				fragment_explorerFiles.refresfFiles();
				
				mDrawer.closeDrawer(Gravity.END);
			}
		});
		
		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		
		alert.show();
	}
	
	private void opciones() {
		// Lets the user pick one of four open actions; each pick is applied to the explorer page
		// right away and saved under "action_open".
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(generarReportes.this);
		LayoutInflater inflater = LayoutInflater.from(generarReportes.this);
		View dialogView = inflater.inflate(R.layout.opciones_gen_explorer, null);
		
		final RadioButton radio1 = (RadioButton) dialogView.findViewById(R.id.radioButton);
		final RadioButton radio2 = (RadioButton) dialogView.findViewById(R.id.radioButton2);
		final RadioButton radio3 = (RadioButton) dialogView.findViewById(R.id.radioButton3);
		final RadioButton radio4 = (RadioButton) dialogView.findViewById(R.id.radioButton4);
		
		final Fragment_explorerFiles page = ((Fragment_explorerFiles) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 1));
		
		// The listeners are attached before the saved choice is restored below, so restoring it
		// also calls page.setAction and rewrites the same stored value.
		radio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					page.setAction(1);
					functions.setVarInt("action_open", 1, generarReportes.this);
				}
			}
		});
		
		radio2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					page.setAction(2);
					functions.setVarInt("action_open", 2, generarReportes.this);
				}
			}
		});
		
		radio3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					page.setAction(3);
					functions.setVarInt("action_open", 3, generarReportes.this);
				}
			}
		});
		
		radio4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					page.setAction(4);
					functions.setVarInt("action_open", 4, generarReportes.this);
				}
			}
		});
		
		// With no saved value, option 4 is selected; a stored value outside 1–4 leaves no button
		// checked.
		switch(functions.getVarInt("action_open", 4, generarReportes.this)) {
			case 1:
				radio1.setChecked(true);
				break;
			case 2:
				radio2.setChecked(true);
				break;
			case 3:
				radio3.setChecked(true);
				break;
			case 4:
				radio4.setChecked(true);
				break;
			default:
				break;
		}
		
		alertDialogBuilder.setView(dialogView);
		
		alertDialogBuilder.setPositiveButton(getString(R.string.acpetar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			
			}
		});
		
		alertDialogBuilder.show();
		
	}
	
	/**
	 * Non-cancelable rating prompt with three choices. "Rate now" and "No thanks" both set
	 * calificadaApp, which stops appContarVal from counting or prompting again; "Remind me later"
	 * only dismisses, so counting continues.
	 */
	private void valorarApp() {
		
		AlertDialog.Builder Dialog = new AlertDialog.Builder(generarReportes.this);
		Dialog.setCancelable(false);
		
		View dialogView = LayoutInflater.from(generarReportes.this).inflate(R.layout.popupwindows, null);
		
		Button valorarahora = (Button) dialogView.findViewById(R.id.valorarahora);
		Button nogracias = (Button) dialogView.findViewById(R.id.nogracias);
		TextView recordarmastarde = (TextView) dialogView.findViewById(R.id.recordarmastarde);
		
		Dialog.setView(dialogView);
		
		final AlertDialog closedialog = Dialog.create();
		closedialog.show();
		
		valorarahora.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				try {
					
					// The flag is saved before the store intent is launched, so a failed launch
					// still counts as rated.
					functions.setVarBoolean("calificadaApp", true, generarReportes.this);
					closedialog.dismiss();
					
					String packageName = getPackageName();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
					startActivity(intent);
					
					
				} catch(Exception e) {
					// Catches a missing store handler, among other failures, so the tap simply
					// does nothing.
					e.printStackTrace();
				}
				
			}
		});
		
		nogracias.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				functions.setVarBoolean("calificadaApp", true, generarReportes.this);
				closedialog.dismiss();
			}
		});
		
		recordarmastarde.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closedialog.dismiss();
			}
		});
	}
	
	/**
	 * Increments the persisted use counter "valorarAPP" on each call until the app is rated or
	 * declined.
	 */
	public void appContarVal() {
		
		try {
			
			if(functions.getVarBoolean("calificadaApp", false, generarReportes.this))
				return;
			
			int valor = functions.getVarInt("valorarAPP", 0, generarReportes.this);
			valor++;
			
			functions.setVarInt("valorarAPP", valor, generarReportes.this);
			
			// A partir de 60 usos, se pide valorar cada 20
			if(valor < 60)
				return;
			
			// With the 60-use threshold, the prompt appears at uses 60, 80, 100 and so on; use 61
			// or 79 shows nothing.
			if(valor % 20 == 0)
				valorarApp();
			
		} catch(Exception e) {
			e.printStackTrace();
			
		}
	}
	
	/**
	 * Returns the value fixed at class load; changing the system property afterwards has no
	 * effect.
	 */
	public static String getURLBase() {
		return urlbase;
	}
}
