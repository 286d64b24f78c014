/*
 * Builds quantity, unit, concept, price and amount rows inside a caller-supplied LinearLayout and
 * keeps a running total in step as the user edits quantities or prices. Each editable row from
 * agregarFilaTabla records its price, quantity and "JOR" amount in parallel lists at index
 * position minus one, and its dialogs change those lists, persist through getFile or getData and
 * then call ActualizaTotal. ReTotal first reprices every "%" row to the summed "JOR" amounts and
 * then sums price times quantity; ActualizaTotal writes the result into the cell that AgregarTotal
 * creates, so AgregarTotal has to run before any edit. A second, display-only path fills a
 * TableLayout through agregarCabecera2 and agregarFilaTabla2, and agrgarTablatoLinear attaches it
 * once. Quantity edits and deletions notify whichever fragment was set last.
 */
package com.tallerex.architecture;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerex.architecture.modoBasico.Fragment_favoritos;
import com.tallerex.architecture.modoBasico.basic_alert;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class Tabla {

	/**
	 * Built in the constructor but not on screen until agrgarTablatoLinear adds it; only
	 * agregarCabecera2 and agregarFilaTabla2 put rows into it.
	 */
	private TableLayout tabla;
	private Activity actividad;
	/**
	 * Count of rows added through either agregarFilaTabla overload. Each row keeps the value after
	 * the increment as its position, so the first row is 1 and uses list index 0. Nothing in this
	 * class decrements it, so a deleted row never shifts the indices of later rows.
	 */
	int numFilas;
	/**
	 * Amount cell of the total row. AgregarTotal is the only place that assigns it, and
	 * ActualizaTotal writes to it, so every edit path depends on AgregarTotal having been called.
	 */
	TextView TotalEditText;
	/**
	 * Stripe toggle shared by every row builder and by AgregarTotal, so the alternation carries on
	 * across headers, tables and the total row: true gives the green shade next and then flips to
	 * false.
	 */
	private boolean color = true;
	/**
	 * Unit price per editable row at index position - 1. It is kept the same length as CantidadxP
	 * and HerramientaMenor, because ReTotal and PorcentajesAct index all three together.
	 */
	List<Double> listPrecios = new ArrayList<Double>();
	/**
	 * Current quantity per row. Quantity edits overwrite it, and it is read by AddPrecioTabla,
	 * ReTotal, PorcentajesAct and the kind-4 row click.
	 */
	List<Double> CantidadxP = new ArrayList<Double>();
	/**
	 * Price and amount cells of "%" rows, in the order those rows were added; entry i belongs to
	 * the row whose list index is PositionPorce entry i.
	 */
	List<TextView> PorcentajesTextViewP = new ArrayList<TextView>();
	List<TextView> PorcentajesTextViewI = new ArrayList<TextView>();
	/**
	 * List index (position - 1) of each "%" row, which PorcentajesAct uses to overwrite that row's
	 * price in listPrecios.
	 */
	List<Integer> PositionPorce = new ArrayList<Integer>();
	/**
	 * Per-row amount counted by PorcentajesAct. It is quantity times price for unit "JOR" and 0.0
	 * for every other unit, so it stays aligned with listPrecios.
	 */
	List<Double> HerramientaMenor = new ArrayList<Double>();

	// Variable de trabajo
	private LinearLayout linearLayoutAddTabla;
	/**
	 * Budget item passed to getFile when a quantity is saved or a row is deleted; those calls
	 * receive null if setPartida was never called.
	 */
	private String PartidaPresupuesto; 

	/**
	 * At most one of these two fragments is non-null, because each setter clears the other;
	 * callbacks check frag_proy first.
	 */
	private Fragment_Proyecto frag_proy;
	private Fragment_favoritos frag_proyFav;
	
	
	// Contructor
	public Tabla(Activity contexto, LinearLayout TablaIn) {
		// The container receives headers, rows, the total row and finally the table itself. The
		// TableLayout is not attached here; agrgarTablatoLinear attaches it.
		actividad = contexto;
		linearLayoutAddTabla = TablaIn;

		// Creacion y propiedades de la tabla
		tabla = new TableLayout(contexto);
		tabla.setLayoutParams(new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT));
		// Lets every column shrink to fit the available width, so long concepts wrap rather than
		// pushing the table past the screen edge.
		tabla.setShrinkAllColumns(true);
	}

	/**
	 * Appends a header row straight to the container and not to tabla, so it appears before
	 * whatever is added after it.
	 */
	public void agregarCabecera(String concepto) {
		// Inflated with no parent, so the XML root layout params are dropped and the container's
		// defaults apply.
		View agregar = LayoutInflater.from(actividad).inflate(
				R.layout.list_header, null);
		TextView tx = (TextView) agregar.findViewById(R.id.textViewConceptoMat);
		tx.setText(concepto);
		linearLayoutAddTabla.addView(agregar);

	}

	/**
	 * Same header as agregarCabecera, with a 22 dp top gap and a fixed background on the
	 * MarginTabla block that separates it from the rows above.
	 */
	public void agregarSecondCabecera(String concepto) {
		View agregar = LayoutInflater.from(actividad).inflate(
				R.layout.list_header, null);
		TextView tx = (TextView) agregar.findViewById(R.id.textViewConceptoMat);
		tx.setText(concepto);

		LinearLayout mylinear = (LinearLayout) agregar
				.findViewById(R.id.MarginTabla);

		// The cast needs the parent of MarginTabla in list_header to be a LinearLayout; any other
		// parent type throws ClassCastException here.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mylinear
				.getLayoutParams();

		// The top margin is converted with convertDpToPx; on a screen whose xdpi is 320, 22 dp
		// becomes 44 px.
		params.setMargins(0, convertDpToPx(22), 0, 0);
		mylinear.setLayoutParams(params);
		mylinear.setBackgroundColor(Color.parseColor("#95C675"));

		linearLayoutAddTabla.addView(agregar);
	}

	public void setPartida(String concepto) {
		// Stored for later dialog callbacks; rows created before this call still read the value
		// current at click time, because they read the field rather than a copy.
		PartidaPresupuesto = concepto;
	}

	public void setFragment_Proyecto(Fragment_Proyecto a) {
		// Clearing the other fragment makes later refresh calls go only to this one.
		frag_proy = a;
		frag_proyFav = null;
	}
	
	public void setFragment_ProyectoBasic(Fragment_favoritos b) {
		frag_proyFav = b;
		frag_proy = null;
	}
	
	/**
	 * Shows a yes/no confirmation before deleting the item with codigo from the given budget item.
	 * setCancelable(false) stops the back key from dismissing it, so the user must choose Sí or
	 * No.
	 */
	private void EliminaMatriz(final String PartidaPresupuesto,
			final String codigo) {

		AlertDialog.Builder builder = new AlertDialog.Builder(actividad);

		// set title
		builder.setTitle("Eliminar");

		// set dialog message

		builder.setMessage("Está seguro de que desea eliminar esta matriz?")
				.setCancelable(false)
				.setPositiveButton("Sí",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Deletion goes only through getFile. The row on screen and the
								// lists in this class are left as they are, and refreshing is left
								// to Obtenerdatos on the active fragment.
								getFile miGetterSetterhh = new getFile(
										actividad, false);

								miGetterSetterhh.EliminaMatrizPresupuesto(
										PartidaPresupuesto, codigo);
								
								if(frag_proy != null){
									frag_proy.Obtenerdatos();
								}else if(frag_proyFav != null){
									frag_proyFav.Obtenerdatos();									
								}

								// The cast throws ClassCastException when the host is not
								// MainActivity; catching it keeps the deletion and the fragment
								// refresh in effect.
								try {
									((MainActivity) actividad)
											.setActualizaPresupuesto2(true);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		AlertDialog alert = builder.create();

		alert.show();

	}

	/**
	 * Appends one editable row whose persistence and kind lookups go through a new getFile. When
	 * Click is true, tapping the quantity cell opens a quantity dialog. Tapping the rest of the
	 * row behaves according to the kind that GetTipo returns for codigo.
	 */
	public void agregarFilaTabla(double cantidadfinal, final String unidadd,
			final String concepto, double precio, final String codigo, boolean Click) {

		// Incremented before PositionList is captured, so a row's position equals the number of
		// rows added so far, including this one.
		numFilas++;

		// Initial amount, for example a quantity of 2.5 at price 120 gives 300.
		double im = cantidadfinal * precio;

		// The comparison is exact and case-sensitive. Every row still adds one entry so that
		// indices stay aligned with listPrecios.
		if (unidadd.equals("JOR")) {
			HerramientaMenor.add(im);
		} else {
			HerramientaMenor.add(0.0);
		}

		listPrecios.add(precio);
		CantidadxP.add(cantidadfinal);
		// Final copy of the 1-based position, captured by every listener of this row; each list
		// access subtracts one.
		final int PositionList = numFilas;

		// The quantity always shows two decimals (2.5 becomes "2.50"), while price and amount use
		// the device locale's currency format.
		DecimalFormat format = new DecimalFormat("0.00");
		String cantFormat = format.format(cantidadfinal);
		NumberFormat n = NumberFormat.getCurrencyInstance();
		String precioFormat = n.format(precio);
		String importeFormat = n.format(im);

		String tema;

		// Alternates the row background between the green shade and white using the shared flag.
		if (color) {
			tema = "#E2EFD9";
			color = false;
		} else {
			tema = "#ffffff";
			color = true;
		}

		View agregar = LayoutInflater.from(actividad).inflate(
				R.layout.list_materiales, null);
		agregar.setBackgroundColor(Color.parseColor(tema));

		final TextView tituloF = (TextView) agregar
				.findViewById(R.id.textViewCantidad);
		tituloF.setText(cantFormat);
		TextView textUnidad = (TextView) agregar.findViewById(R.id.textViewUnidad);
		textUnidad.setText(unidadd);
		TextView textConcepto = (TextView) agregar.findViewById(R.id.textViewConcepto);
		textConcepto.setText(concepto);
		final TextView tituloF4 = (TextView) agregar
				.findViewById(R.id.textViewPrecio);
		tituloF4.setText(precioFormat);
		final TextView tituloF5 = (TextView) agregar
				.findViewById(R.id.textViewImporte);
		tituloF5.setText(importeFormat);

		// A "%" row's price and amount shown here are temporary: the next ReTotal, which
		// AgregarTotal also triggers, overwrites both with the summed "JOR" amounts.
		if (unidadd.equals("%")) {
			PorcentajesTextViewI.add(tituloF5);
			PorcentajesTextViewP.add(tituloF4);
			PositionPorce.add(PositionList - 1);
		}

		if (Click) {
			// View.setBackground exists only from API 16, so on older versions the quantity cell
			// gets no touch feedback, though it stays clickable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				try {
					int[] attrs = new int[] { android.R.attr.selectableItemBackground };
					// Reads the theme's selectableItemBackground drawable and recycles the
					// TypedArray as soon as the drawable has been taken.
					TypedArray ta = actividad.obtainStyledAttributes(attrs);
					Drawable drawableFromTheme = ta.getDrawable(0);
					ta.recycle();
					tituloF.setBackground(drawableFromTheme);
				} catch (Exception e) {
					// no hay efectos
					e.printStackTrace();

				}
			}
			tituloF.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							actividad);

					alert.setTitle("Ingrese cantidad");

					// Numeric input with a decimal point and no sign flag. The hint shows the
					// current quantity and unit, for example "2.50 KG".
					final EditText input = new EditText(actividad);
					input.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
					input.setHint(tituloF.getText() + " " + unidadd);

					alert.setView(input);

					alert.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Empty input closes the dialog without changing anything.
									if (!input.getText().toString().equals("")) {
										double cantidadLimpia2;
										// Double.parseDouble accepts only a dot as decimal
										// separator; any text it rejects shows a toast and leaves
										// the row untouched.
										try {
											cantidadLimpia2 = Double
													.parseDouble(input.getText()
															.toString());
										} catch (NumberFormatException e) {
											Toast.makeText(actividad,
													"Ingrese un valor valido",
													Toast.LENGTH_SHORT).show();
											return;
										}
										
										// A quantity of exactly zero is treated as a request to
										// delete and opens the confirmation. Negative numbers go
										// through the normal update path.
										if (cantidadLimpia2 != 0) {
											// The amount comes from the stored unit price, not
											// from the text on screen; for example price 120 with
											// new quantity 4 gives 480.
											final double im = listPrecios
													.get(PositionList - 1)
													* cantidadLimpia2;
											NumberFormat n = NumberFormat
													.getCurrencyInstance();
											String cantFormat = String
													.valueOf(new DecimalFormat(
															"0.00")
															.format(cantidadLimpia2));
											String importeFormat = String.valueOf(n
													.format(im));
											tituloF.setText(cantFormat);
											tituloF5.setText(importeFormat);
											// Only "JOR" rows feed the "%" rows, so the amount of
											// any other row is left at 0.0 in HerramientaMenor.
											if (unidadd.equals("JOR")) {
												HerramientaMenor.set(
														PositionList - 1, im);
											}

											// The quantity must be stored before ActualizaTotal,
											// because ReTotal and PorcentajesAct read CantidadxP.
											CantidadxP.set(PositionList - 1,
													cantidadLimpia2);
											ActualizaTotal();

											// Persists the new quantity under the current budget
											// item and codigo after the screen has been updated.
											getFile miGetterSetterhh = new getFile(
													actividad, false);

											miGetterSetterhh
													.setCantidadTabla(
															PartidaPresupuesto,
															codigo,
															(cantidadLimpia2));
											
											// Lets the active fragment recompute its overall
											// budget total after the change.
											if(frag_proy != null){
												frag_proy.RecalculaTotalPresupuesto();
											}else if(frag_proyFav != null){
												frag_proyFav.RecalculaTotalPresupuesto();														
											}
											
											// Flags MainActivity that the budget changed; the cast
											// failure for any other host is caught and ignored.
											try {
												((MainActivity) actividad)
														.setActualizaPresupuesto2(true);
											} catch (Exception e) {
												e.printStackTrace();
											}

										} else {

											EliminaMatriz(
													PartidaPresupuesto,
													codigo);

										}
									}

								}
							});

					// The neutral button skips the quantity entirely and goes straight to the
					// delete confirmation.
					alert.setNeutralButton("Eliminar",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									EliminaMatriz(PartidaPresupuesto,
											codigo);

								}
							});

					alert.setNegativeButton("Cancelar",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Canceled.
								}
							});

					AlertDialog alertDialog = alert.create();
					// ADJUST_RESIZE shrinks the dialog window when the keyboard opens so that the
					// input stays visible.
					alertDialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					alertDialog.show();

					// Focus is requested after show so that the input is attached to the dialog
					// window when it gets focus.
					input.requestFocus();

				}
			});
		}

		// One getFile per row, created at row creation and shared by every dialog of that row.
		getFile miGetterSetterhh = new getFile(actividad, false);

		LinearLayout ListMaterialesLiner = (LinearLayout) agregar
				.findViewById(R.id.listviewMaterialess);

		// The item kind from GetTipo decides the row click: 1 and 3 open an edit dialog, 2 opens a
		// dialog for codes containing "MO" and basic_alert otherwise, 4 opens basic_alert. Any
		// other value leaves the row without a click handler.
		final int TipoPosition = miGetterSetterhh.GetTipo(codigo);
		switch (TipoPosition) {
		case 1: // Es un insumo
			ListMaterialesLiner.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
							actividad);
					builder.setTitle("Insumo");
					// Unit suggestions for the autocomplete come from the unidades_autocomplete
					// string array.
					String[] autocomplete = actividad.getResources()
							.getStringArray(R.array.unidades_autocomplete);

					final View item = LayoutInflater.from(actividad).inflate(
							R.layout.insumo_alert, null);
					AutoCompleteTextView escribeUnidad = (AutoCompleteTextView) item
							.findViewById(R.id.insumo_alert_unidad);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							actividad,
							android.R.layout.simple_list_item_1, autocomplete);

					escribeUnidad.setAdapter(adapter);
					EditText AleartConcepto = (EditText) item
							.findViewById(R.id.insumo_alert_concepto);
					// aqui es donde hay que mandarlo en la tabla

					final EditText AleartPrecio = (EditText) item
							.findViewById(R.id.insumo_alert_precio);

					// Hands the concept, unit and price fields to GetInsumoAlert together with
					// codigo, before any edit button can be pressed.
					miGetterSetterhh.GetInsumoAlert(codigo, AleartConcepto,
							escribeUnidad, AleartPrecio);
										
					// Editar cosntangte
					final getFile miGetterfinal = miGetterSetterhh;
					// Kept in a final local so the nested button listeners below can capture it.
					ImageButton editButtonConcepto = (ImageButton) item
							.findViewById(R.id.img_button_edit_concepto);
					// Makes the concept field editable, puts the cursor at its end and, if the
					// price box is empty, fills it from GetPrecioProducto so the price is never
					// saved blank.
					editButtonConcepto.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							EditText view = (EditText) item
									.findViewById(R.id.insumo_alert_concepto);
							view.setFocusable(true);
							view.setFocusableInTouchMode(true);
							view.setSelection(view.getText().length());
							view.requestFocus();
							AleartPrecio.setHint("");
							if (AleartPrecio.getText().toString().equals("")) {
								AleartPrecio.setText(miGetterfinal
										.GetPrecioProducto(codigo));
							}

						}
					});
					ImageButton editButtonMaterial = (ImageButton) item
							.findViewById(R.id.img_button_edit_unidad);
					// Same steps as the concept button, applied to the unit field.
					editButtonMaterial.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							AutoCompleteTextView view = (AutoCompleteTextView) item
									.findViewById(R.id.insumo_alert_unidad);
							view.setFocusable(true);
							view.setFocusableInTouchMode(true);
							view.setSelection(view.getText().length());
							view.requestFocus();
							AleartPrecio.setHint("");
							if (AleartPrecio.getText().toString().equals("")) {
								AleartPrecio.setText(miGetterfinal
										.GetPrecioProducto(codigo));
							}

						}
					});

					builder.setView(item);

					// Ok saves the three fields, then updates this row's price and amount and the
					// total.
					builder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									AutoCompleteTextView UnidadLayout = (AutoCompleteTextView) item
											.findViewById(R.id.insumo_alert_unidad);

									EditText ConceptoLayout = (EditText) item
											.findViewById(R.id.insumo_alert_concepto);

									EditText PrecioLayout = (EditText) item
											.findViewById(R.id.insumo_alert_precio);

									// Impedir vacio en precio
									if (PrecioLayout.getText().toString()
											.equals("")) {
										PrecioLayout.setText(miGetterSetterhh
												.GetPrecioProducto(codigo));
									}

									// Persists before the row is updated. If AddPrecioTabla cannot
									// parse the price, the row and the total stay as they were.
									miGetterSetterhh.SetInsumoAlert(
											codigo, ConceptoLayout
													.getText().toString(),
											UnidadLayout.getText().toString(),
											PrecioLayout.getText().toString());

									// Sets getFile's prices-updated flag after SetInsumoAlert.
									miGetterSetterhh
											.setActualizaPreciosUpdate(true);
									// Recomputes this row's amount from its current quantity and
									// the new price, then refreshes the total.
									AddPrecioTabla(PrecioLayout.getText()
											.toString(), PositionList, tituloF4,
											tituloF5, unidadd);

									// Shows the update indicator in MainActivity once the price
									// has been applied.
									CambiodePreciosInfo();

								}
							});

					builder.setNegativeButton("Cancelar",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
					android.app.AlertDialog alert = builder.create();

					alert.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					alert.show();
				}

			});
			break;
		case 2: // es un titulo con su 3 variantes
			// Final copies for the listener. cantidadfinal2 is the quantity at row creation, so
			// later quantity edits do not reach the Intent, unlike case 4.
			final getFile miGetterfinal = miGetterSetterhh;
			final double cantidadfinal2 = cantidadfinal;
			ListMaterialesLiner.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only codes containing "MO" are edited in place. All other kind-2 codes open
					// basic_alert.
					if (codigo.contains("MO")) {

						// Same edit dialog as case 1 under the "Mano de Obra" title, using the
						// row's shared getFile.
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
								actividad);
						builder.setTitle("Mano de Obra");

						final View item = LayoutInflater.from(actividad)
								.inflate(R.layout.insumo_alert, null);

						// Autocompletado de unidades
						AutoCompleteTextView escribeUnidad = (AutoCompleteTextView) item
								.findViewById(R.id.insumo_alert_unidad);
						String[] autocomplete = actividad.getResources()
								.getStringArray(R.array.unidades_autocomplete);

						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								actividad,
								android.R.layout.simple_list_item_1,
								autocomplete);

						escribeUnidad.setAdapter(adapter);

						EditText AleartConcepto = (EditText) item
								.findViewById(R.id.insumo_alert_concepto);
						// aqui es donde hay que mandarlo en la tabla

						final EditText AleartPrecio = (EditText) item
								.findViewById(R.id.insumo_alert_precio);

						// Fills the three fields for codigo through GetInsumoAlert, as in case 1.
						miGetterfinal.GetInsumoAlert(codigo,
								AleartConcepto, escribeUnidad, AleartPrecio);
						
						
						// Editar cosntangte
						ImageButton editButtonConcepto = (ImageButton) item
								.findViewById(R.id.img_button_edit_concepto);
						// Enables the concept field and fills an empty price from
						// GetPrecioProducto, as in case 1.
						editButtonConcepto
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {

										EditText view = (EditText) item
												.findViewById(R.id.insumo_alert_concepto);
										view.setFocusable(true);
										view.setFocusableInTouchMode(true);
										view.setSelection(view.getText()
												.length());
										view.requestFocus();
										AleartPrecio.setHint("");
										if (AleartPrecio.getText().toString()
												.equals("")) {
											AleartPrecio.setText(miGetterfinal
													.GetPrecioProducto(codigo));
										}
									}
								});
						ImageButton editButtonMaterial = (ImageButton) item
								.findViewById(R.id.img_button_edit_unidad);
						// Enables the unit field with the same empty-price fallback.
						editButtonMaterial
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {

										AutoCompleteTextView view = (AutoCompleteTextView) item
												.findViewById(R.id.insumo_alert_unidad);
										view.setFocusable(true);
										view.setFocusableInTouchMode(true);
										view.setSelection(view.getText()
												.length());
										view.requestFocus();
										AleartPrecio.setHint("");
										if (AleartPrecio.getText().toString()
												.equals("")) {
											AleartPrecio.setText(miGetterfinal
													.GetPrecioProducto(codigo));
										}

									}
								});

						builder.setView(item);

						// Ok saves through SetInsumoAlert, marks prices updated and refreshes the
						// row and the total.
						builder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int id) {

										AutoCompleteTextView UnidadLayout = (AutoCompleteTextView) item
												.findViewById(R.id.insumo_alert_unidad);

										EditText ConceptoLayout = (EditText) item
												.findViewById(R.id.insumo_alert_concepto);

										EditText PrecioLayout = (EditText) item
												.findViewById(R.id.insumo_alert_precio);

										// Impedir vacio en precio
										if (PrecioLayout.getText().toString()
												.equals("")) {
											PrecioLayout
													.setText(miGetterfinal
															.GetPrecioProducto(codigo));
										}

										miGetterfinal.SetInsumoAlert(
												codigo, ConceptoLayout
														.getText().toString(),
												UnidadLayout.getText()
														.toString(), PrecioLayout
														.getText().toString());

										miGetterfinal
												.setActualizaPreciosUpdate(true);
										// Uses the row's fixed position so that the right entries
										// in listPrecios and CantidadxP are changed.
										AddPrecioTabla(PrecioLayout.getText()
												.toString(), PositionList,
												tituloF4, tituloF5, unidadd);

										CambiodePreciosInfo();

									}
								});

						builder.setNegativeButton("Cancelar",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int id) {

									}
								});
						android.app.AlertDialog alert = builder.create();

						alert.getWindow()
								.setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
						alert.show();

					} else {
						// Saltar el fragment del progreso del presupuesto

						Intent pasa = new Intent().setClass(actividad,
								basic_alert.class);

						// Passes the creation-time quantity and the code to basic_alert.
						pasa.putExtra("Cantidad", cantidadfinal2);
						pasa.putExtra("Codigo", codigo);
						
						// ActivityOptions.makeCustomAnimation needs API 16; older versions start
						// basic_alert without the custom transition.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							ActivityOptions options = ActivityOptions
									.makeCustomAnimation(
											actividad.getApplicationContext(),
											R.anim.animation, R.anim.animation2);

							actividad.startActivity(pasa, options.toBundle());
						} else {
							actividad.startActivity(pasa);
						}

					}

				}

			});
			break;
		case 3: // Equipo y herramienta y basicos de tierra
			// Final alias of the row's getFile used by this case's nested listeners.
			final getFile miGetterfinal2 = miGetterSetterhh;
			ListMaterialesLiner.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
							actividad);
					builder.setTitle("Equipo y Herramienta");

					final View item = LayoutInflater.from(actividad).inflate(
							R.layout.insumo_alert, null);

					AutoCompleteTextView escribeUnidad = (AutoCompleteTextView) item
							.findViewById(R.id.insumo_alert_unidad);

					String[] autocomplete = actividad.getResources()
							.getStringArray(R.array.unidades_autocomplete);

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							actividad,
							android.R.layout.simple_list_item_1, autocomplete);

					escribeUnidad.setAdapter(adapter);

					EditText AleartConcepto = (EditText) item
							.findViewById(R.id.insumo_alert_concepto);
					// aqui es donde hay que mandarlo en la tabla

					final EditText AleartPrecio = (EditText) item
							.findViewById(R.id.insumo_alert_precio);

					// Fills the fields for codigo before the kind check below decides what the
					// user may change.
					miGetterfinal2.GetInsumoAlert(codigo, AleartConcepto,
							escribeUnidad, AleartPrecio);
					
					
					// General
					ImageButton editButtonConcepto = (ImageButton) item
							.findViewById(R.id.img_button_edit_concepto);
					editButtonConcepto
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									EditText view = (EditText) item
											.findViewById(R.id.insumo_alert_concepto);
									view.setFocusable(true);
									view.setFocusableInTouchMode(true);
									view.setSelection(view.getText().length());
									view.requestFocus();
									AleartPrecio.setHint("");
									if (AleartPrecio.getText().toString()
											.equals("")) {
										AleartPrecio.setText(miGetterfinal2
												.GetPrecioProducto(codigo));
									}
								}
							});
					ImageButton editButtonMaterial = (ImageButton) item
							.findViewById(R.id.img_button_edit_unidad);
					editButtonMaterial
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									AutoCompleteTextView view = (AutoCompleteTextView) item
											.findViewById(R.id.insumo_alert_unidad);
									view.setFocusable(true);
									view.setFocusableInTouchMode(true);
									view.setSelection(view.getText().length());
									view.requestFocus();
									AleartPrecio.setHint("");
									if (AleartPrecio.getText().toString()
											.equals("")) {
										AleartPrecio.setText(miGetterfinal2
												.GetPrecioProducto(codigo));
									}

								}
							});

					// Paso Extra para el caso del tierra
					boolean soloPorcentaje = miGetterfinal2
							.GetTipoPorcentaje(codigo);

					// When GetTipoPorcentaje is true for codigo, the price box and both edit
					// buttons are hidden, so nothing can be edited.
					if (soloPorcentaje) {
						AleartPrecio.setVisibility(View.GONE);
						editButtonConcepto.setVisibility(View.GONE);
						editButtonMaterial.setVisibility(View.GONE);
					}
					// fin del paso

					builder.setView(item);
					// Queried a second time. Without the Ok button, a code of this kind can only
					// be viewed and closed with Cancel.
					if (!miGetterfinal2.GetTipoPorcentaje(codigo)) {
						builder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int id) {

										AutoCompleteTextView UnidadLayout = (AutoCompleteTextView) item
												.findViewById(R.id.insumo_alert_unidad);

										EditText ConceptoLayout = (EditText) item
												.findViewById(R.id.insumo_alert_concepto);

										EditText PrecioLayout = (EditText) item
												.findViewById(R.id.insumo_alert_precio);

										// Impedir vacio en precio
										if (PrecioLayout.getText().toString()
												.equals("")) {
											PrecioLayout
													.setText(miGetterfinal2
															.GetPrecioProducto(codigo));
										}

										miGetterfinal2.SetInsumoAlert(
												codigo, ConceptoLayout
														.getText().toString(),
												UnidadLayout.getText()
														.toString(), PrecioLayout
														.getText().toString());

										miGetterfinal2
												.setActualizaPreciosUpdate(true);
										// Same save path as case 1, reached only when the code is
										// not of the percentage kind.
										AddPrecioTabla(PrecioLayout.getText()
												.toString(), PositionList,
												tituloF4, tituloF5, unidadd);

										CambiodePreciosInfo();

									}
								});
					}

					builder.setNegativeButton("Cancelar",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
					android.app.AlertDialog alert = builder.create();

					alert.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					alert.show();

				}

			});
			break;
		case 4: // Basicos del progreso de obra
			ListMaterialesLiner.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Saltar el fragment del progreso del presupuesto
					Intent pasa = new Intent().setClass(actividad,
							basic_alert.class);

					// Reads the current quantity from CantidadxP, so a quantity edited after the
					// row was built is what basic_alert receives.
					pasa.putExtra("Cantidad", CantidadxP.get(PositionList - 1).doubleValue());
					pasa.putExtra("Codigo", codigo);
					// Custom transition only from API 16, as in case 2.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						ActivityOptions options = ActivityOptions
								.makeCustomAnimation(
										actividad.getApplicationContext(),
										R.anim.animation, R.anim.animation2);

						actividad.startActivity(pasa, options.toBundle());
					} else {
						actividad.startActivity(pasa);
					}

				}

			});
			break;
		}

		// Added after all listeners are set; rows appear in the container in call order, below any
		// header added earlier.
		linearLayoutAddTabla.addView(agregar);

	}

	/**
	 * Asks MainActivity to show its info item; with any other host the cast fails and is only
	 * logged.
	 */
	private void CambiodePreciosInfo() {
		// que aparesca la imagen para que se vea la actualizacion
		try {
			((MainActivity) actividad).setVisibleItemInfo(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies a new unit price to the row at the given 1-based position, rewriting its price and
	 * amount cells and the total.
	 */
	private void AddPrecioTabla(String precioTexto, int position,
			TextView tituloF4, TextView tituloF5, String unidad) {

		double precioNuevo;
		try {
			// Text that is not a valid double, including a comma decimal, shows a toast and
			// changes nothing.
			precioNuevo = Double.parseDouble(precioTexto);
		} catch (NumberFormatException e) {
			Toast.makeText(actividad,
					"Ingrese un valor valido", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The new amount uses the stored quantity: quantity 3 at new price 50 gives 150.
		final double im = CantidadxP.get(position - 1) * precioNuevo;
		NumberFormat n = NumberFormat.getCurrencyInstance();
		String precioFormat = n.format(precioNuevo);
		String importeFormat = n.format(im);
		tituloF4.setText(precioFormat);
		tituloF5.setText(importeFormat);
		// Keeps the "JOR" amount in step so that "%" rows pick up the new price on the next
		// recalculation.
		if (unidad.equals("JOR")) {
			HerramientaMenor.set(position - 1, im);
		}

		// Stored before ActualizaTotal reads it. For a "%" row, that same ActualizaTotal call
		// replaces this price with the "JOR" sum and rewrites its cells.
		listPrecios.set(position - 1, precioNuevo);

		ActualizaTotal();
	}

	// Recalcula el total de la tabla
	private double ReTotal() {
		// "%" rows are repriced first so that the sum below uses their current price.
		PorcentajesAct();
		Double suma = 0.0;
		// Runs over all rows in creation order, including rows deleted through getFile, which stay
		// in the lists. Example: rows priced 120 x 2.5 and 50 x 3 give 300 + 150 = 450.
		for (int J = 1; J <= listPrecios.size(); J++) {
			suma = suma + (listPrecios.get(J - 1) * CantidadxP.get(J - 1));
		}
		return suma;
	}

	private void PorcentajesAct() {

		// Sums every row's HerramientaMenor entry; with no rows the sum is 0.0 and the loop body
		// never runs.
		double sumMenorT = 0.0;
		for (int k = 0; k <= HerramientaMenor.size() - 1; k++) {
			sumMenorT = sumMenorT + HerramientaMenor.get(k);
		}

		NumberFormat n = NumberFormat.getCurrencyInstance();
		// Each "%" row gets the "JOR" sum as its price and sum times its own quantity as its
		// amount; with "JOR" amounts of 1000 and 500 and quantity 0.03, the price is 1500 and the
		// amount 45.
		for (int po = 0; po <= PositionPorce.size() - 1; po++) {
			listPrecios.set(PositionPorce.get(po), sumMenorT);
			String precioFormat = n.format(sumMenorT);
			PorcentajesTextViewP.get(po).setText(precioFormat);

			String importeFormat = String.valueOf(n.format(sumMenorT
					* CantidadxP.get(PositionPorce.get(po))));
			PorcentajesTextViewI.get(po).setText(importeFormat);
		}
	}

	/**
	 * Recomputes the total through ReTotal and formats it as currency into TotalEditText, which
	 * must already have been assigned by AgregarTotal.
	 */
	private void ActualizaTotal() {
		NumberFormat n = NumberFormat.getCurrencyInstance();
		String totalFormat = n.format(ReTotal());
		TotalEditText.setText(totalFormat);
	}

	/**
	 * Returns the same sum that ActualizaTotal shows, and as a side effect rewrites the "%" rows'
	 * prices and cells.
	 */
	public Double TotalSub() {
		return ReTotal();
	}

	/**
	 * Appends the total row built from the same list_materiales layout as the data rows, so its
	 * amount lines up with their amount column. It uses the next stripe color like a data row.
	 */
	public void AgregarTotal() {

		String tema;

		if (color) {
			tema = "#E2EFD9";
			color = false;
		} else {
			tema = "#ffffff";
			color = true;
		}
		View agregar = LayoutInflater.from(actividad).inflate(
				R.layout.list_materiales, null);
		agregar.setBackgroundColor(Color.parseColor(tema));

		// The quantity, unit and concept cells are cleared so that only "Total:" and the amount
		// show.
		TextView tituloF = (TextView) agregar
				.findViewById(R.id.textViewCantidad);
		tituloF.setText("");
		TextView textUnidad = (TextView) agregar.findViewById(R.id.textViewUnidad);
		textUnidad.setText("");
		TextView textConcepto = (TextView) agregar.findViewById(R.id.textViewConcepto);
		textConcepto.setText("");
		TextView tituloF4 = (TextView) agregar
				.findViewById(R.id.textViewPrecio);
		tituloF4.setGravity(Gravity.RIGHT);
		tituloF4.setTypeface(null, Typeface.BOLD);
		// The price cell of the total row is made not clickable, so the label cannot be tapped.
		tituloF4.setClickable(false);
		tituloF4.setText("Total:");
		// The amount cell becomes the target of every later ActualizaTotal call; calling
		// AgregarTotal again rebinds it to the newest total row.
		TotalEditText = (TextView) agregar.findViewById(R.id.textViewImporte);
		TotalEditText.setTypeface(null, Typeface.BOLD);
		NumberFormat n = NumberFormat.getCurrencyInstance();
		// Covers only rows added so far; later rows change the total only when an edit triggers
		// ActualizaTotal.
		String totalFormat = n.format(ReTotal());

		TotalEditText.setText(totalFormat);
		linearLayoutAddTabla.addView(agregar);
	}

	/**
	 * Adds a title block and a five-column header as a single TableRow inside tabla, so it shows
	 * only after agrgarTablatoLinear.
	 */
	public void agregarCabecera2(String concepto) {

		TableRow fila = new TableRow(actividad);
		fila.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));

		fila.setBackgroundColor(Color.parseColor("#cccccc"));

		LinearLayout filaVertical = new LinearLayout(actividad);
		// View.setBackground needs API 16; below that the block keeps the row's grey background
		// instead of the green one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			filaVertical
					.setBackground(new ColorDrawable(Color.parseColor("#70AD47")));
		}
		filaVertical.setOrientation(LinearLayout.VERTICAL);

		TextView tituloFilaVertical = new TextView(actividad);
		tituloFilaVertical.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		tituloFilaVertical.setTypeface(null, Typeface.BOLD);
		tituloFilaVertical.setGravity(Gravity.CENTER);

		tituloFilaVertical.setTextColor(Color.parseColor("#ffffff"));

		// The same 3 dp padding is used on all four sides of the title.
		int paddingTituloHorizontal = convertDpToPx(3);
		tituloFilaVertical.setPadding(paddingTituloHorizontal,
				paddingTituloHorizontal, paddingTituloHorizontal,
				paddingTituloHorizontal);

		tituloFilaVertical.setText(concepto);

		filaVertical.addView(tituloFilaVertical);

		View linea = new View(actividad);
		linea.setBackgroundColor(Color.parseColor("#ffffff"));
		// A full-width divider 1 dp tall, converted to pixels by convertDpToPx.
		linea.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				convertDpToPx(1))); // Dimension para que sea un punto o pixel
		// dependiendo del telefono
		filaVertical.addView(linea);

		LinearLayout filaHorizontal = new LinearLayout(actividad);
		// The column header strip is fixed at 30 dp high.
		filaHorizontal.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				convertDpToPx(30)));

		filaHorizontal.setOrientation(LinearLayout.HORIZONTAL);

		TextView Cabeceras;
		// Cabecera columna 1
		Cabeceras = new TextView(actividad);
		// Weights 15, 10, 45, 20 and 20 (110 in all) split the width; setEms(1) keeps each natural
		// width small so the weights decide most of the width. agregarFilaTabla2 uses the same
		// weights so the columns line up.
		Cabeceras.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 15));
		Cabeceras.setTypeface(null, Typeface.BOLD);
		Cabeceras.setGravity(Gravity.CENTER);
		Cabeceras.setTextColor(Color.parseColor("#ffffff"));
		int paddingCabeceras = convertDpToPx(2);
		Cabeceras.setPadding(paddingCabeceras, paddingCabeceras, paddingCabeceras, paddingCabeceras);
		Cabeceras.setMaxHeight(convertDpToPx(30));
		Cabeceras.setEms(1);
		Cabeceras.setMaxLines(1);
		// Column titles come from cabecera_tabla at indices 0 to 4, so that array needs at least
		// five entries or ArrayIndexOutOfBoundsException is thrown.
		Cabeceras.setText(actividad.getResources().getStringArray(R.array.cabecera_tabla)[0]);
		filaHorizontal.addView(Cabeceras);

		// Cabecera columna 2
		Cabeceras = new TextView(actividad);
		Cabeceras.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 10));
		Cabeceras.setTypeface(null, Typeface.BOLD);
		Cabeceras.setGravity(Gravity.CENTER);
		Cabeceras.setTextColor(Color.parseColor("#ffffff"));
		Cabeceras.setPadding(paddingCabeceras, paddingCabeceras, paddingCabeceras, paddingCabeceras);
		Cabeceras.setMaxHeight(convertDpToPx(30));
		Cabeceras.setEms(1);
		Cabeceras.setMaxLines(1);
		Cabeceras.setText(actividad.getResources().getStringArray(R.array.cabecera_tabla)[1]);
		filaHorizontal.addView(Cabeceras);

		// Cabecera columna 3
		Cabeceras = new TextView(actividad);
		Cabeceras.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 45));
		Cabeceras.setTypeface(null, Typeface.BOLD);
		// The concept column is left-aligned, matching the concept cells of agregarFilaTabla2; the
		// others are centred.
		Cabeceras.setGravity(Gravity.LEFT);
		Cabeceras.setTextColor(Color.parseColor("#ffffff"));
		Cabeceras.setPadding(paddingCabeceras, paddingCabeceras, paddingCabeceras, paddingCabeceras);
		Cabeceras.setMaxHeight(convertDpToPx(30));
		Cabeceras.setEms(1);
		Cabeceras.setMaxLines(1);
		Cabeceras.setText(actividad.getResources().getStringArray(R.array.cabecera_tabla)[2]);
		filaHorizontal.addView(Cabeceras);

		// Cabecera columna 4
		Cabeceras = new TextView(actividad);
		Cabeceras.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 20));
		Cabeceras.setTypeface(null, Typeface.BOLD);
		Cabeceras.setGravity(Gravity.CENTER);
		Cabeceras.setTextColor(Color.parseColor("#ffffff"));
		Cabeceras.setPadding(paddingCabeceras, paddingCabeceras, paddingCabeceras, paddingCabeceras);
		Cabeceras.setMaxHeight(convertDpToPx(30));
		Cabeceras.setEms(1);
		Cabeceras.setMaxLines(1);
		Cabeceras.setText(actividad.getResources().getStringArray(R.array.cabecera_tabla)[3]);
		filaHorizontal.addView(Cabeceras);

		// Cabecera columna 5
		Cabeceras = new TextView(actividad);
		Cabeceras.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 20));
		Cabeceras.setTypeface(null, Typeface.BOLD);
		Cabeceras.setGravity(Gravity.CENTER);
		Cabeceras.setTextColor(Color.parseColor("#ffffff"));
		Cabeceras.setPadding(paddingCabeceras, paddingCabeceras, paddingCabeceras, paddingCabeceras);
		Cabeceras.setMaxHeight(convertDpToPx(30));
		Cabeceras.setEms(1);
		Cabeceras.setMaxLines(1);
		Cabeceras.setText(actividad.getResources().getStringArray(R.array.cabecera_tabla)[4]);
		filaHorizontal.addView(Cabeceras);

		filaVertical.addView(filaHorizontal);
		fila.addView(filaVertical);
		// Goes into tabla, not the container, so it stays above the rows that agregarFilaTabla2
		// adds after it.
		tabla.addView(fila);
	}

	/**
	 * Adds a display-only row to tabla. It touches neither numFilas nor the lists, so it never
	 * takes part in the total or the "%" repricing.
	 */
	public void agregarFilaTabla2(double cantidadfinal, final String unidadd,
			final String concepto, double precio, double importe) {
		double cantidadMostrada = cantidadfinal;

		// Any quantity of 0.01 or less, including zero and negatives, is shown as 0.01.
		if (0.01 >= cantidadfinal) {
			cantidadMostrada = 0.01;
		}

		// Condicional si es kg pasa a TON
		String unidadMostrada = unidadd;
		// Kilograms of 1000 or more are shown in TON: 2500 KG shows as "2.50 TON". The 0.01 clamp
		// cannot apply to the same value.
		if (1000 <= cantidadfinal && unidadd.equals("KG")) {
			cantidadMostrada = cantidadfinal / 1000;
			unidadMostrada = "TON";
		}

		DecimalFormat format = new DecimalFormat("0.00");
		String cantFormat = format.format(cantidadMostrada);
		// Price and amount are shown with String.valueOf rather than in currency format, so 12.5
		// appears as "12.5".
		String precioFormat = String.valueOf(precio);
		String importeFormat = String.valueOf(importe);

		TableRow fila = new TableRow(actividad);
		fila.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));

		String tema;

		// Same shared stripe toggle as the other rows.
		if (color) {
			tema = "#E2EFD9";
			color = false;
		} else {
			tema = "#ffffff";
			color = true;
		}

		LinearLayout filaHorizontal = new LinearLayout(actividad);
		filaHorizontal.setBackgroundColor(Color.parseColor(tema));
		filaHorizontal.setOrientation(LinearLayout.HORIZONTAL);

		TextView CeldaFila;

		// Columna 1

		CeldaFila = new TextView(actividad);
		// Each cell uses the same weight as its header column (15, 10, 45, 20, 20) and only
		// vertical padding.
		CeldaFila.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 15));
		CeldaFila.setEms(1);
		CeldaFila.setGravity(Gravity.CENTER);
		CeldaFila.setTextColor(Color.parseColor("#000000"));
		int paddingCeldas = convertDpToPx(3);
		CeldaFila.setPadding(0, paddingCeldas, 0, paddingCeldas);
		CeldaFila.setText(cantFormat);
		filaHorizontal.addView(CeldaFila);

		// Columna 2

		CeldaFila = new TextView(actividad);
		CeldaFila.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 10));
		CeldaFila.setEms(1);
		CeldaFila.setGravity(Gravity.CENTER);
		CeldaFila.setTextColor(Color.parseColor("#000000"));
		CeldaFila.setPadding(0, paddingCeldas, 0, paddingCeldas);
		CeldaFila.setText(unidadMostrada);
		filaHorizontal.addView(CeldaFila);

		// Columna 3

		CeldaFila = new TextView(actividad);
		CeldaFila.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 45));
		CeldaFila.setEms(1);
		CeldaFila.setGravity(Gravity.LEFT);
		CeldaFila.setTextColor(Color.parseColor("#000000"));
		CeldaFila.setPadding(0, paddingCeldas, 0, paddingCeldas);
		CeldaFila.setText(concepto);
		filaHorizontal.addView(CeldaFila);

		// Columna 4

		CeldaFila = new TextView(actividad);
		CeldaFila.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 20));
		CeldaFila.setEms(1);
		CeldaFila.setGravity(Gravity.CENTER);
		CeldaFila.setTextColor(Color.parseColor("#000000"));
		CeldaFila.setPadding(0, paddingCeldas, 0, paddingCeldas);
		CeldaFila.setText(precioFormat);
		filaHorizontal.addView(CeldaFila);

		// Columna 5

		CeldaFila = new TextView(actividad);
		CeldaFila.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 20));
		CeldaFila.setEms(1);
		CeldaFila.setGravity(Gravity.CENTER);
		CeldaFila.setTextColor(Color.parseColor("#000000"));
		CeldaFila.setPadding(0, paddingCeldas, 0, paddingCeldas);
		CeldaFila.setText(importeFormat);
		filaHorizontal.addView(CeldaFila);

		// fin -------- Columnas

		fila.addView(filaHorizontal);
		// Rows are appended to tabla in call order after any header added earlier.
		tabla.addView(fila);
	}

	public void agrgarTablatoLinear() {
		// Call once. The table then has a parent, and adding it again throws
		// IllegalStateException. Rows added to tabla after this call still appear.
		linearLayoutAddTabla.addView(tabla);
	}

	/**
	 * Scales dp by horizontal xdpi over 160 (DENSITY_DEFAULT) and rounds to the nearest pixel:
	 * with xdpi 320, 3 dp becomes 6 px and 30 dp becomes 60 px.
	 */
	private int convertDpToPx(int dp) {
		return Math
				.round(dp
						* (actividad.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Same row as the first overload, with the kind lookup and item dialogs going through the
	 * given getData. Quantity saves still use a new getFile. Differences from the first overload:
	 * no touch background on the quantity cell, no MainActivity flag after a quantity save, and
	 * basic_alert receives an extra "isdata" set to true.
	 */
	public void agregarFilaTabla(double cantidadfinal, final String unidadd,
			final String concepto, double precio, final String codigo, boolean Click,
			final getData miGetterSetterhh) {

		numFilas++;

		// Same amount rule as the first overload, such as 2.5 at 120 giving 300.
		final double im = cantidadfinal * precio;

		if (unidadd.equals("JOR")) {
			HerramientaMenor.add(im);
		} else {
			HerramientaMenor.add(0.0);
		}

		listPrecios.add(precio);
		CantidadxP.add(cantidadfinal);
		final int PositionList = numFilas;

		DecimalFormat format = new DecimalFormat("0.00");
		String cantFormat = format.format(cantidadfinal);
		NumberFormat n = NumberFormat.getCurrencyInstance();
		String precioFormat = n.format(precio);
		String importeFormat = n.format(im);

		String tema;

		if (color) {
			tema = "#E2EFD9";
			color = false;
		} else {
			// The flag is flipped before the color is picked, which gives the same alternation as
			// the first overload.
			color = true;
			tema = "#ffffff";
		}

		View agregar = LayoutInflater.from(actividad).inflate(
				R.layout.list_materiales, null);
		agregar.setBackgroundColor(Color.parseColor(tema));

		final TextView tituloF = (TextView) agregar
				.findViewById(R.id.textViewCantidad);
		tituloF.setText(cantFormat);
		TextView textUnidad = (TextView) agregar.findViewById(R.id.textViewUnidad);
		textUnidad.setText(unidadd);
		TextView textConcepto = (TextView) agregar.findViewById(R.id.textViewConcepto);
		textConcepto.setText(concepto);
		final TextView tituloF4 = (TextView) agregar
				.findViewById(R.id.textViewPrecio);
		tituloF4.setText(precioFormat);
		final TextView tituloF5 = (TextView) agregar
				.findViewById(R.id.textViewImporte);
		tituloF5.setText(importeFormat);

		// Registered exactly as in the first overload, so PorcentajesAct reprices "%" rows from
		// both overloads alike.
		if (unidadd.equals("%")) {
			PorcentajesTextViewI.add(tituloF5);
			PorcentajesTextViewP.add(tituloF4);
			PositionPorce.add(PositionList - 1);
		}

		if (Click) {
			// The listener is attached without the selectableItemBackground drawable.
			tituloF.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							actividad);

					alert.setTitle("Ingrese cantidad");

					final EditText input = new EditText(actividad);
					input.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
					input.setHint(tituloF.getText() + " " + unidadd);

					alert.setView(input);

					alert.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Declared outside the empty check; it is assigned only when
									// the input is non-empty.
									double cantidadLimpia2;
									if (!input.getText().toString().equals("")) {
										try {
											cantidadLimpia2 = Double
													.parseDouble(input.getText()
															.toString());
										} catch (NumberFormatException e) {
											Toast.makeText(actividad,
													"Ingrese un valor valido",
													Toast.LENGTH_SHORT).show();
											return;
										}
																				
										// Zero again routes to the delete confirmation; any other
										// value updates the row.
										if (cantidadLimpia2 != 0) {
											final double im = listPrecios
													.get(PositionList - 1)
													* cantidadLimpia2;
											NumberFormat n = NumberFormat
													.getCurrencyInstance();
											String cantFormat = String
													.valueOf(new DecimalFormat(
															"0.00")
															.format(cantidadLimpia2));
											String importeFormat = String.valueOf(n
													.format(im));
											tituloF.setText(cantFormat);
											tituloF5.setText(importeFormat);
											if (unidadd.equals("JOR")) {
												HerramientaMenor.set(
														PositionList - 1, im);
											}

											// Stored before ActualizaTotal so the total and the
											// "%" rows use the new quantity.
											CantidadxP.set(PositionList - 1,
													cantidadLimpia2);
											ActualizaTotal();

											// The quantity is still persisted through getFile, not
											// through the getData passed in.
											getFile miGetterSetterhh = new getFile(
													actividad, false);

											miGetterSetterhh
													.setCantidadTabla(
															PartidaPresupuesto,
															codigo,
															(cantidadLimpia2));
											
											// After this fragment refresh the handler ends;
											// MainActivity is not flagged here.
											if(frag_proy != null){
												frag_proy.RecalculaTotalPresupuesto();
											}else if(frag_proyFav != null){
												frag_proyFav.RecalculaTotalPresupuesto();														
											}

										} else {

											EliminaMatriz(
													PartidaPresupuesto,
													codigo);

										}
									}

								}
							});

					alert.setNeutralButton("Eliminar",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Deletion goes through the same getFile-based confirmation as
									// in the first overload.
									EliminaMatriz(PartidaPresupuesto,
											codigo);

								}
							});

					alert.setNegativeButton("Cancelar",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Canceled.
								}
							});

					AlertDialog alertDialog = alert.create();
					alertDialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					// Resize mode was set before show so the keyboard does not cover the input.
					alertDialog.show();

					input.requestFocus();

				}
			});
		}

		LinearLayout ListMaterialesLiner = (LinearLayout) agregar
				.findViewById(R.id.listviewMaterialess);

		// Same kind dispatch as the first overload (1 and 3 edit, 2 edits "MO" codes or opens
		// basic_alert, 4 opens basic_alert), with the kind read from the given getData.
		final int TipoPosition = miGetterSetterhh.GetTipo(codigo);
		switch (TipoPosition) {
		case 1: // Es un insumo
			ListMaterialesLiner.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
							actividad);
					builder.setTitle("Insumo");
					String[] autocomplete = actividad.getResources()
							.getStringArray(R.array.unidades_autocomplete);

					final View item = LayoutInflater.from(actividad).inflate(
							R.layout.insumo_alert, null);

					AutoCompleteTextView escribeUnidad = (AutoCompleteTextView) item
							.findViewById(R.id.insumo_alert_unidad);

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							actividad,
							android.R.layout.simple_list_item_1, autocomplete);

					escribeUnidad.setAdapter(adapter);
					EditText AleartConcepto = (EditText) item
							.findViewById(R.id.insumo_alert_concepto);
					// aqui es donde hay que mandarlo en la tabla

					final EditText AleartPrecio = (EditText) item
							.findViewById(R.id.insumo_alert_precio);

					// GetInsumoAlert on the given getData fills the three fields for codigo.
					miGetterSetterhh.GetInsumoAlert(codigo, AleartConcepto,
							escribeUnidad, AleartPrecio);
					
					
					// Editar cosntangte
					ImageButton editButtonConcepto = (ImageButton) item
							.findViewById(R.id.img_button_edit_concepto);
					// Enables the concept field and fills an empty price from getData's
					// GetPrecioProducto.
					editButtonConcepto.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							EditText view = (EditText) item
									.findViewById(R.id.insumo_alert_concepto);
							view.setFocusable(true);
							view.setFocusableInTouchMode(true);
							view.setSelection(view.getText().length());
							view.requestFocus();
							AleartPrecio.setHint("");
							if (AleartPrecio.getText().toString().equals("")) {
								AleartPrecio.setText(miGetterSetterhh
										.GetPrecioProducto(codigo));
							}

						}
					});
					ImageButton editButtonMaterial = (ImageButton) item
							.findViewById(R.id.img_button_edit_unidad);
					// Same for the unit field.
					editButtonMaterial.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							AutoCompleteTextView view = (AutoCompleteTextView) item
									.findViewById(R.id.insumo_alert_unidad);
							view.setFocusable(true);
							view.setFocusableInTouchMode(true);
							view.setSelection(view.getText().length());
							view.requestFocus();
							AleartPrecio.setHint("");
							if (AleartPrecio.getText().toString().equals("")) {
								AleartPrecio.setText(miGetterSetterhh
										.GetPrecioProducto(codigo));
							}
						}
					});

					builder.setView(item);

					builder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									
									AutoCompleteTextView UnidadLayout = (AutoCompleteTextView) item
											.findViewById(R.id.insumo_alert_unidad);

									EditText ConceptoLayout = (EditText) item
											.findViewById(R.id.insumo_alert_concepto);

									EditText PrecioLayout = (EditText) item
											.findViewById(R.id.insumo_alert_precio);

									// Impedir vacio en precio
									if (PrecioLayout.getText().toString()
											.equals("")) {
										// Empty price falls back to getData's product price before
										// saving.
										PrecioLayout
												.setText(miGetterSetterhh
														.GetPrecioProducto(codigo));
									}

									// Saved through getData, then setActualizaPreciosUpdate on the
									// same object, then the row and the total are refreshed.
									miGetterSetterhh.SetInsumoAlert(
											codigo, ConceptoLayout
													.getText().toString(),
											UnidadLayout.getText().toString(),
											PrecioLayout.getText().toString());

									miGetterSetterhh
											.setActualizaPreciosUpdate(true);
									AddPrecioTabla(PrecioLayout.getText()
											.toString(), PositionList,
											tituloF4, tituloF5, unidadd);

									CambiodePreciosInfo();

								}
							});

					builder.setNegativeButton("Cancelar",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
					android.app.AlertDialog alert = builder.create();

					alert.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					alert.show();
				}

			});
			break;
		case 2: // es un titulo con su 3 variantes
			// Creation-time quantity captured for the Intent, as in the first overload's case 2.
			final double cantidadfinal2 = cantidadfinal;
			ListMaterialesLiner.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only codes containing "MO" get the edit dialog; other kind-2 codes open
					// basic_alert.
					if (codigo.contains("MO")) {

						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
								actividad);
						builder.setTitle("Mano de Obra");

						final View item = LayoutInflater.from(actividad)
								.inflate(R.layout.insumo_alert, null);

						// Autocompletado de unidades
						AutoCompleteTextView escribeUnidad = (AutoCompleteTextView) item
								.findViewById(R.id.insumo_alert_unidad);

						String[] autocomplete = actividad.getResources()
								.getStringArray(R.array.unidades_autocomplete);

						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								actividad,
								android.R.layout.simple_list_item_1,
								autocomplete);

						escribeUnidad.setAdapter(adapter);

						EditText AleartConcepto = (EditText) item
								.findViewById(R.id.insumo_alert_concepto);
						// aqui es donde hay que mandarlo en la tabla

						final EditText AleartPrecio = (EditText) item
								.findViewById(R.id.insumo_alert_precio);

						// Fills the fields through the given getData.
						miGetterSetterhh.GetInsumoAlert(codigo,
								AleartConcepto, escribeUnidad, AleartPrecio);
						
						
						// General
						ImageButton editButtonConcepto = (ImageButton) item
								.findViewById(R.id.img_button_edit_concepto);
						editButtonConcepto
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {

										EditText view = (EditText) item
												.findViewById(R.id.insumo_alert_concepto);
										view.setFocusable(true);
										view.setFocusableInTouchMode(true);
										view.setSelection(view.getText()
												.length());
										view.requestFocus();
										AleartPrecio.setHint("");
										if (AleartPrecio.getText().toString()
												.equals("")) {
											AleartPrecio
													.setText(miGetterSetterhh
															.GetPrecioProducto(codigo));
										}

									}
								});
						ImageButton editButtonMaterial = (ImageButton) item
								.findViewById(R.id.img_button_edit_unidad);
						editButtonMaterial
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {

										AutoCompleteTextView view = (AutoCompleteTextView) item
												.findViewById(R.id.insumo_alert_unidad);
										view.setFocusable(true);
										view.setFocusableInTouchMode(true);
										view.setSelection(view.getText()
												.length());
										view.requestFocus();
										AleartPrecio.setHint("");
										if (AleartPrecio.getText().toString()
												.equals("")) {
											AleartPrecio
													.setText(miGetterSetterhh
															.GetPrecioProducto(codigo));
										}

									}
								});

						builder.setView(item);

						builder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int id) {

										AutoCompleteTextView UnidadLayout = (AutoCompleteTextView) item
												.findViewById(R.id.insumo_alert_unidad);

										EditText ConceptoLayout = (EditText) item
												.findViewById(R.id.insumo_alert_concepto);

										EditText PrecioLayout = (EditText) item
												.findViewById(R.id.insumo_alert_precio);

										// Impedir vacio en precio
										if (PrecioLayout.getText().toString()
												.equals("")) {
											PrecioLayout
													.setText(miGetterSetterhh
															.GetPrecioProducto(codigo));
										}

										// Same save sequence as case 1 of this overload.
										miGetterSetterhh.SetInsumoAlert(
												codigo, ConceptoLayout
														.getText().toString(),
												UnidadLayout.getText()
														.toString(), PrecioLayout
														.getText().toString());

										miGetterSetterhh
												.setActualizaPreciosUpdate(true);
										AddPrecioTabla(PrecioLayout.getText()
												.toString(), PositionList,
												tituloF4, tituloF5, unidadd);

										CambiodePreciosInfo();

									}
								});

						builder.setNegativeButton("Cancelar",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int id) {

									}
								});
						android.app.AlertDialog alert = builder.create();

						alert.getWindow()
								.setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
						alert.show();

					} else {
						// Saltar el fragment del progreso del presupuesto

						Intent pasa = new Intent().setClass(actividad,
								basic_alert.class);

						// Creation-time quantity plus the code, with "isdata" set to true; the
						// first overload does not send this extra.
						pasa.putExtra("Cantidad", cantidadfinal2);
						pasa.putExtra("Codigo", codigo);
						pasa.putExtra("isdata", true);
						// Custom transition only from API 16.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							ActivityOptions options = ActivityOptions
									.makeCustomAnimation(
											actividad.getApplicationContext(),
											R.anim.animation, R.anim.animation2);

							actividad.startActivity(pasa, options.toBundle());
						} else {
							actividad.startActivity(pasa);
						}

					}

				}

			});
			break;
		case 3: // Equipo y herramienta y basicos de tierra
			ListMaterialesLiner.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
							actividad);
					builder.setTitle("Equipo y Herramienta");

					final View item = LayoutInflater.from(actividad).inflate(
							R.layout.insumo_alert, null);

					AutoCompleteTextView escribeUnidad = (AutoCompleteTextView) item
							.findViewById(R.id.insumo_alert_unidad);
					String[] autocomplete = actividad.getResources()
							.getStringArray(R.array.unidades_autocomplete);

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							actividad,
							android.R.layout.simple_list_item_1, autocomplete);

					escribeUnidad.setAdapter(adapter);

					EditText AleartConcepto = (EditText) item
							.findViewById(R.id.insumo_alert_concepto);
					// aqui es donde hay que mandarlo en la tabla

					final EditText AleartPrecio = (EditText) item
							.findViewById(R.id.insumo_alert_precio);

					// Fields filled through getData before the percentage check below.
					miGetterSetterhh.GetInsumoAlert(codigo, AleartConcepto,
							escribeUnidad, AleartPrecio);
									
					
					// General
					ImageButton editButtonConcepto = (ImageButton) item
							.findViewById(R.id.img_button_edit_concepto);
					editButtonConcepto
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									EditText view = (EditText) item
											.findViewById(R.id.insumo_alert_concepto);
									view.setFocusable(true);
									view.setFocusableInTouchMode(true);
									view.setSelection(view.getText().length());
									view.requestFocus();
									AleartPrecio.setHint("");
									if (AleartPrecio.getText().toString()
											.equals("")) {
										AleartPrecio.setText(miGetterSetterhh
												.GetPrecioProducto(codigo));
									}
								}
							});
					ImageButton editButtonMaterial = (ImageButton) item
							.findViewById(R.id.img_button_edit_unidad);
					editButtonMaterial
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									AutoCompleteTextView view = (AutoCompleteTextView) item
											.findViewById(R.id.insumo_alert_unidad);
									view.setFocusable(true);
									view.setFocusableInTouchMode(true);
									view.setSelection(view.getText().length());
									view.requestFocus();
									AleartPrecio.setHint("");
									if (AleartPrecio.getText().toString()
											.equals("")) {
										AleartPrecio.setText(miGetterSetterhh
												.GetPrecioProducto(codigo));
									}
								}
							});

					// Paso Extra para el caso del tierra
					boolean soloPorcentaje = miGetterSetterhh
							.GetTipoPorcentaje(codigo);

					// When getData's GetTipoPorcentaje is true, the price box and edit buttons are
					// hidden.
					if (soloPorcentaje) {
						AleartPrecio.setVisibility(View.GONE);
						editButtonConcepto.setVisibility(View.GONE);
						editButtonMaterial.setVisibility(View.GONE);
					}
					// fin del paso

					builder.setView(item);
					// Checked again on getData; with no Ok button the dialog offers only Cancel.
					if (!miGetterSetterhh.GetTipoPorcentaje(codigo)) {
						builder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int id) {

										AutoCompleteTextView UnidadLayout = (AutoCompleteTextView) item
												.findViewById(R.id.insumo_alert_unidad);

										EditText ConceptoLayout = (EditText) item
												.findViewById(R.id.insumo_alert_concepto);

										EditText PrecioLayout = (EditText) item
												.findViewById(R.id.insumo_alert_precio);

										// Impedir vacio en precio
										if (PrecioLayout.getText().toString()
												.equals("")) {
											PrecioLayout
													.setText(miGetterSetterhh
															.GetPrecioProducto(codigo));
										}

										miGetterSetterhh.SetInsumoAlert(
												codigo, ConceptoLayout
														.getText().toString(),
												UnidadLayout.getText()
														.toString(), PrecioLayout
														.getText().toString());

										miGetterSetterhh
												.setActualizaPreciosUpdate(true);
										// Same row and total refresh as the other Ok handlers.
										AddPrecioTabla(PrecioLayout.getText()
												.toString(), PositionList,
												tituloF4, tituloF5, unidadd);

										CambiodePreciosInfo();

									}
								});
					}

					builder.setNegativeButton("Cancelar",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
					android.app.AlertDialog alert = builder.create();

					alert.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					alert.show();

				}

			});
			break;
		case 4: // Basicos del progreso de obra
			ListMaterialesLiner.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Saltar el fragment del progreso del presupuesto
					Intent pasa = new Intent().setClass(actividad,
							basic_alert.class);

					// Current quantity from CantidadxP, so edits made after creation are passed
					// on; "isdata" true follows.
					pasa.putExtra("Cantidad", CantidadxP.get(PositionList - 1).doubleValue());
					pasa.putExtra("Codigo", codigo);
					pasa.putExtra("isdata", true);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						ActivityOptions options = ActivityOptions
								.makeCustomAnimation(
										actividad.getApplicationContext(),
										R.anim.animation, R.anim.animation2);

						actividad.startActivity(pasa, options.toBundle());
					} else {
						actividad.startActivity(pasa);
					}

				}

			});
			break;
		}

		// The row is appended to the container last, after every listener for its kind has been
		// attached.
		linearLayoutAddTabla.addView(agregar);

	}
}
