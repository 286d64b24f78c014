/*
 * Keeps a catalog of codes ("codigos") and of groups of codes ("partidas") as one JSON object in
 * memory, persists it to data.json in internal storage, and offers lookups, edits, search and cost
 * recalculation over it. The constructor must run first: verificaFile seeds the file from the
 * bundled asset, the object is taken from the getJsonGlobals singleton or parsed from the file and
 * then published there, and verifica_Version_BD may start a background merge with the asset. Every
 * mutator edits jsonObj in place and most then call SaveJson, which rewrites the whole file. The
 * thread-based methods build list rows on a worker and post them to the UI through runOnUiThread,
 * so the context they use must be an Activity.
 */
package com.tallerex.architecture;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class getData {
	/**
	 * Used for internal files, assets, resources and preferences; every method that casts it to
	 * Activity needs the caller to have passed an Activity.
	 */
	Context context;
	/**
	 * The loaded catalog with top-level "codigos", "partidas" and "version"; when taken from the
	 * global holder it is that same instance, so edits here are seen by every other instance that
	 * shares it.
	 */
	JSONObject jsonObj;
	public getData(Context contextP){
		//Obtengo el objeto global para compartir los datos
		getJsonGlobals globalJson = getJsonGlobals.getInstance();
		// The context is stored before verificaFile because that method and everything after it
		// resolve files and assets through it.
		context = contextP;
		
		// Runs before the load so that on a first launch data.json already exists, copied from
		// assets and stamped with version 10.
		verificaFile();
		
		//Cargo el json desde el objeto global o desde el archivo interno data.json
		if(globalJson.getData() == null){
			// Stays empty if reading fails; new JSONObject("") then throws a JSONException,
			// jsonObj stays null and nothing is published to the global holder.
			String json = "";
			try {
					//Pruebo internal de la aplicacion
					File file = new File(context.getFilesDir(), "data.json");
					InputStream is = new FileInputStream(file);
	
		            // The whole file is read with one read call into a buffer sized by
		            // available().
		            int size = is.available();
		            byte[] buffer = new byte[size];
		            is.read(buffer);
		            is.close();
		            json = new String(buffer, "UTF-8");

				} catch (IOException ex) {
		            ex.printStackTrace();
		        }
		
				try {
					// Only the first instance parses the file; later instances reuse the published
					// object from the else branch, so no second copy exists.
					jsonObj = new JSONObject(json);
					//Subo el json a Global para usar.
					globalJson.setData(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		else{
			//Cargo la informacion a jsonObj del objeto global para poder usarlo.
			jsonObj = globalJson.getData();
		}
		  
	    // Runs after jsonObj is set; if jsonObj is still null, the NullPointerException lands in
	    // the general catch of verifica_Version_BD, which deletes data.json and recreates the
	    // activity.
	    verifica_Version_BD();
	}
	
	//Funcion para guardar los datos en archivo json
	private void SaveJson(){
		// Serializes the entire catalog and overwrites data.json, so every mutator that calls it
		// persists all pending in-memory changes, not only its own.
		File file = null;
		try {
			 file = new File(context.getFilesDir(), "data.json");	 
			// Escribe el json en el archivo
			Writer output = new BufferedWriter(new FileWriter(file));
			Log.d("SaveFile_Json", jsonObj.toString());
			output.write(jsonObj.toString());
			output.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//Funcion Para actualizar Base de Datos de la Aplicacion
	private void actualizaBase_Datos(){
		// The dialog is built and shown on the calling thread before the worker starts; errors
		// while showing it are swallowed so the update still runs.
		final ProgressDialog pDialog = new ProgressDialog(context);
		try{
			pDialog.setMessage("Actualizando base de datos, por favor espere...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Worker that merges the bundled asset into the user's data: codes missing locally are
		// added, codes already present are left untouched so local edits survive, the partidas
		// array is replaced by the bundled one, version becomes 10, and the file is saved.
		Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
            	JSONObject jsonObjNew = null;
            	try {
        			//Recupero el archivo json de assets
            		InputStream is;
	    				is = context.getAssets().open("data.json");
	    				// Reads the bundled asset in full, the same way the constructor reads the
	    				// internal file.
	    				int size = is.available();
	    	            byte[] buffer = new byte[size];
	    	            is.read(buffer);
	    	            is.close();
	    	            String jsonactual = new String(buffer, "UTF-8");
	    	            
	    	            try {
							jsonObjNew = new JSONObject(jsonactual);
						} catch (JSONException e) {
							e.printStackTrace();
						}
	    	            
	    	            //Actualizo la informacion local
	    	            JSONObject newcodigos = jsonObjNew.getJSONObject("codigos");
	    	            JSONArray partida = jsonObjNew.getJSONArray("partidas");
	    	            
	    	            // Walks the asset's code keys; iterate only wraps the key iterator so it
	    	            // can be fetched once.
	    	            Iterator<?> i = iterate(newcodigos.keys()).iterator();
	    	            while(i.hasNext()){
	    	            	
	    	            	String code = (String) i.next();
	    	            	
	    	            	JSONObject cod = jsonObj.getJSONObject("codigos");
	    	            	boolean codigoexiste = false;
	    	            	
	    	            	// A key already present keeps its local object; only absent keys are
	    	            	// copied from the asset.
	    	            	if(cod.has(code)){
	    	            		codigoexiste = true;
	    	            	}
	    	            		
	    	            	if(!codigoexiste){
	    	            			cod.put(code, newcodigos.getJSONObject(code));
	    	            	}
	    	            }
	    	            
	    	            // Replaces the local partidas array wholesale, so group lists are taken
	    	            // from the asset rather than merged.
	    	            jsonObj.put("partidas", partida);
	    				// Must match the threshold in verifica_Version_BD; once stored, later
	    				// launches skip the merge until both numbers are raised together.
	    				jsonObj.put("version", 10);
	    				
	    				SaveJson();
            	} catch (JSONException e) {
						e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
				} catch (IOException e) {
						e.printStackTrace();
				}
            	
            	((Activity)context).runOnUiThread(new Runnable() {
					// The dialog is dismissed on the UI thread after the merge, whether or not any
					// exception was caught above.
					@Override
					public void run() {
						try{
							if(pDialog.isShowing()){
								pDialog.dismiss();
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
            	
            	
            	// After the save, the search helper is asked to reset its table and then closed;
            	// failures here are only logged.
            	try{
    			SearchInsertaBusqueda ClassSearch = new SearchInsertaBusqueda(context);
				ClassSearch.ReiniciaTablaBorra(true);
				ClassSearch.closeDB();
    			}catch(Exception e){
    				e.printStackTrace();
    			}
            	
            	
            }
		});
		t.start();		
		
	}
	
	//Funcion para verificar version de BD.
	private void verifica_Version_BD(){
		try {
				// Example: a stored version of 9 starts the merge, 10 or more does nothing; a
				// missing "version" key throws JSONException and only shows a toast.
				if(jsonObj.getInt("version") < 10){
					actualizaBase_Datos();
				}
					
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(context, "Error 2501", Toast.LENGTH_LONG).show();
			}catch(Exception e){
				e.printStackTrace();
				try{
					File file = new File(context.getFilesDir(), "data.json");
					if(file.exists()){
						file.delete();
					}
					((Activity) context).recreate();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		
	}
	
	//Agrega la version de la base de datos cuando se crea el archivo.
	private void Set_version_BaseDatos(){
		// Re-reads the file just copied from assets, adds "version": 10 and writes it back, so a
		// fresh install does not trigger the merge in verifica_Version_BD.
		JSONObject jsonObjs = null;
		File file = null;
		try {
			file = new File(context.getFilesDir(), "data.json");
			InputStream is = new FileInputStream(file);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            try {
				jsonObjs = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			jsonObjs.put("version", 10);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
				// Overwrites the copied file with the stamped object; this happens before the
				// constructor loads it.
				file = new File(context.getFilesDir(), "data.json");	 
				// Guarda los datos en el json interno del usuario
				Writer output = new BufferedWriter(new FileWriter(file));
				Log.d("SaveFile_version", jsonObjs.toString());
				output.write(jsonObjs.toString());
				output.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	//Verifica si existe archivo de datos en data.json
	private void verificaFile(){
		// Only when no internal file exists is the asset copied; an existing file, edited or not,
		// is never replaced here.
		File file = new File(context.getFilesDir(), "data.json");
		if (!file.exists()) {
				try {
					// copy closes both the asset stream and the output file stream, even on
					// failure.
					copy(context.getAssets().open("data.json"), file);
					Set_version_BaseDatos();
				} catch (IOException e) {
					e.printStackTrace();
				}
		} 
	}
	
	//copia el archivo de assets a una direccion interna de la app.
	private void copy(InputStream src, File dst) throws IOException {
	   
		 try {
		        OutputStream out = new FileOutputStream(dst);
		        try {
		            // Transfer bytes from in to out
		            byte[] buf = new byte[1024];
		            int len;
		            // Copies in 1024-byte chunks until read returns -1 at end of stream.
		            while ((len = src.read(buf)) > 0) {
		                out.write(buf, 0, len);
		            }
		        } finally {
		            out.close();
		        }
		    } finally {
		        src.close();
		    }
	}
	
	/**
	 * Appends one row per partida in array order, holding its name and the drawable id for its
	 * "image"; the list is not cleared first.
	 */
	public void RellenaPartidas(ArrayList<listviewadapter> DatListview){
		try {
			JSONArray partidas = jsonObj.getJSONArray("partidas");
			
			for (int i = 0; i < partidas.length(); i++) {
				
				JSONObject partida = partidas.getJSONObject(i);

				String NamePartida = partida.getString("name");
				String Image = partida.getString("image");
				// The "@drawable/" prefix with a null type lets getIdentifier resolve the full
				// resource name; an unknown name gives id 0.
				Image = "@drawable/"+Image;
				int image = context.getResources().getIdentifier(Image, null, context.getPackageName());		
				//Obtengo las partidas y las agrego a un JSONArray para recorrerlo 1 por 1
				DatListview.add(new listviewadapter(NamePartida, "",image,""));
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Looks up the unit of one code; a missing code or field returns an error message string
	 * instead of throwing.
	 */
	public String getUnidad(String codigo){
		try {
			return jsonObj.getJSONObject("codigos").getJSONObject(codigo).getString("unidad");
		} catch (JSONException e) {
			e.printStackTrace();
			return "Reporta este error: soporte@app.example";
		}
	}
	
	public String getDescripcion(String codigo){
			try {
				return jsonObj.getJSONObject("codigos").getJSONObject(codigo).getString("descripcion");
			} catch (JSONException e) {
				e.printStackTrace();
				return "Reporta este error: soporte@app.example";
			}
	}
	
	/**
	 * "descpcorto" is the number of leading words of the description used as the short title; 0 is
	 * returned on error.
	 */
	public int getDescripCorta(String codigo){
		try {
			return jsonObj.getJSONObject("codigos").getJSONObject(codigo).getInt("descpcorto");
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Returns a copy rebuilt from the matrix's text, so changes made by the caller do not alter
	 * the stored matrix; null on error.
	 */
	public JSONArray getMatriz(String codigo){
		try {	
			JSONArray m = jsonObj.getJSONObject("codigos").getJSONObject(codigo).getJSONArray("matriz");
			return new JSONArray(m.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getImage(String codigo){
		try {
			return jsonObj.getJSONObject("codigos").getJSONObject(codigo).getString("image");
		} catch (JSONException e) {
			e.printStackTrace();
			// Fallback drawable name used when the code or its image field is missing.
			return "sin_imagen";
		}
	}
	
	/**
	 * Returns the raw "premium" flag of a code, 0 when it cannot be read.
	 */
	public int getValuePremium(String codigo){
		try {
			return jsonObj.getJSONObject("codigos").getJSONObject(codigo).getInt("premium");
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}

	//Recupera todos los datos para vista de un codigo, como lo es descripcion, image, etc y retorna la descripcion breve a la funcion.
	public String ObtenerDatosInput(String codigo,TextView titulo,EditText cantidad,ImageView imagen) {
		// Fills the title, image and quantity hint views for one code and returns its short title.
		try {
			String descripcion;
			String unidad;
			int DescripcionCorta;
			
			JSONObject infocod = jsonObj.getJSONObject("codigos").getJSONObject(codigo);
					
			descripcion = infocod.getString("descripcion");
			unidad = infocod.getString("unidad");
			DescripcionCorta = infocod.getInt("descpcorto");
			String CodeImagen = infocod.getString("image");
			CodeImagen = "@drawable/"+CodeImagen;
			int imgmost = context.getResources().getIdentifier(CodeImagen, null, context.getPackageName());
			
			String descpcort="";
			String[] parts = descripcion.split(" ");
			
			
			
			// Example: description "Muro de block 15 cm" with descpcorto 2 returns "Muro de ",
			// keeping the trailing space.
			for (int i = 0; i < DescripcionCorta; i++) {
				descpcort += parts[i]+" ";
			}
			titulo.setText(""+descripcion);
			imagen.setImageResource(imgmost);
			// The hint carries the code's unit so the user knows what quantity to enter.
			cantidad.setHint("Total de: "+unidad);
			return descpcort;
		} catch (JSONException e) {
			e.printStackTrace();
			return "Reporta este error: soporte@app.example";
		}
	}

	/**
	 * Returns true only when the code is premium (flag 1) and active is false; example: premium 1,
	 * active false gives true, premium 1, active true gives false, premium 0 always gives false.
	 */
	public boolean getPremium(String codigo, boolean active) {
		int ispremium=0;
		try {
			ispremium = jsonObj.getJSONObject("codigos").getJSONObject(codigo).getInt("premium");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		// A read failure also returns false, the same as a non-premium code.
		if(ispremium == 1){
			return !active;
		}
		else{
			return false;
		}
	}

	//Funcion para recuperar objeto "codigos" de archivo json interno de la aplicacion.
	public JSONObject JsonCodigos(){
		// Returns the live "codigos" object, not a copy, or null if it is missing.
		try {
			return jsonObj.getJSONObject("codigos");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	//Llena las partidas usando internamente un Thread
	public Thread RellenaPartidaThreadBusqueda (final ArrayList<listviewadapter> DatListview,final boolean Premium,final ConceptosAdapter adapter, final ArrayList<String> PartidaStringExtra, final String busqueda){
		// Searches codes group by group and returns the started thread so the caller can interrupt
		// it; interruption is checked between codes and groups, and an interrupted run neither
		// caches results nor touches the progress bar.
		Thread ThreaPartida;
		
	    ThreaPartida = new Thread(new Runnable() {
		    @Override
		    public void run() {
		    		long startTime = System.currentTimeMillis();
		    		try {
		    			// The adapter's list is cleared on the UI thread, ahead of the rows posted there;
		    			// PartidaStringExtra is only read by this worker.
		    			((Activity) context).runOnUiThread(new Runnable() {
		    				public void run() {
		    					// The adapter list is cleared on the UI thread before any matching
		    					// row is posted, so old rows never mix with new ones.
		    					DatListview.clear();
		    					adapter.notifyDataSetChanged();
		    				}
		    			});
		    			// Receives the partida name of each match; its size doubles as the match
		    			// counter for the 30-result cap.
		    			PartidaStringExtra.clear();
		    			int parts=0;
		    			// If this query is already cached, rows are replayed from the stored JSON
		    			// instead of scanning the catalog.
		    			SearchInsertaBusqueda ClassSearch = new SearchInsertaBusqueda(context);
						boolean esta = ClassSearch.Consulta(busqueda);
						if(!esta){
							
							
							JSONArray partidas = jsonObj.getJSONArray("partidas");
							JSONArray ArrayCacheJson = new JSONArray();
							
							// Scans groups in array order and, inside each group, codes in list
							// order, so results follow catalog order; a code listed in two groups
							// can match twice.
							for (int i = 0; i < partidas.length(); i++) {
								
								JSONObject partida = partidas.getJSONObject(i);
		
								String NamePartida = partida.getString("name");
								JSONArray lista = partida.getJSONArray("lista");
								JSONObject codigos = jsonObj.getJSONObject("codigos");
								//Obtengo las partidas y las agrego a un JSONArray para recorrerlo 1 por 1
								for (int ii = 0; ii < lista.length(); ii++) {
									//Si el hilo es interrumpido se sale del ciclo
									if(Thread.currentThread().isInterrupted())
									{
									    break;
									}
									String actual = lista.getString(ii);
									
									JSONObject conceptos = codigos.getJSONObject(actual);
									
									String descripcion = conceptos.getString("descripcion");
									String Codigo2 = conceptos.getString("codigo");
									int DescrpCorta = conceptos.getInt("descpcorto");
									int premium = conceptos.getInt("premium");
									String CodeImagen = conceptos.getString("image");
									CodeImagen = "@drawable/"+CodeImagen;
									
									int image = context.getResources().getIdentifier(CodeImagen, null, context.getPackageName());
									// The "(Premium)" suffix is appended before splitting and
									// matching, so it shows in the long part and a query like
									// "premium" matches locked codes.
									if(premium == 1 && !Premium){
										descripcion=descripcion+" (Premium)";
									}
									
									//Creo 2 objetos, uno para descripcion larga y otro para descripcion corta
									String descpcort="";
									String desccort="";
									String[] partsfullDesc = descripcion.split(" ");
									
									for (int ab = 0; ab < DescrpCorta; ab++) {
										descpcort += partsfullDesc[ab]+" ";
									}
									
									// Splits the description at descpcorto words; example: "Muro
									// de block 15 cm" with 2 gives title "Muro de " and detail
									// "block 15 cm ".
									for (parts = DescrpCorta; parts < partsfullDesc.length; parts++) {
										desccort += partsfullDesc[parts]+" ";
									}
									
									//Obtengo la actividad actual y la comparada con "busqueda" para contener las coincidencias
									Activity a = (Activity) context;
									// Case-insensitive substring match against the full
									// description, including any premium suffix.
									if(descripcion.toLowerCase().contains(busqueda.toLowerCase())){
										//Inserto en un arrayjson y propiedades para agrega en caso de no ser almacenadas en db cache
										JSONObject IDAdd2;
										
										IDAdd2 = new JSONObject();
										IDAdd2.put("titulo",""+descpcort);
										IDAdd2.put("descripcion",""+desccort);
										// The cache stores the resolved drawable id, not the image
										// name.
										IDAdd2.put("drawable",image);
										IDAdd2.put("CodigoConcepto",Codigo2);
										IDAdd2.put("Partida", NamePartida);
										ArrayCacheJson.put(IDAdd2);
										PartidaStringExtra.add(NamePartida);
										
										//Agrego en adapter para uso global
										final String descpcort2 = ""+descpcort;
										final String desccort2 = ""+desccort;
										// Row values are copied into final locals so the posted
										// Runnable can capture them.
										a.runOnUiThread(new Runnable() {
											public void run() {
												DatListview.add(new listviewadapter(descpcort2, desccort2,image,Codigo2));
												adapter.notifyDataSetChanged();
											}
										});
									}
									
									// Checked after each code so the inner loop stops at exactly
									// 30 matches; the outer check at the group level then ends the
									// scan.
									if(PartidaStringExtra.size() == 30){
										break;
									}
								}

								//Si el hilo se ha interrumpido sale del bucle para ahorrar procesos.
								if(Thread.currentThread().isInterrupted()){
								    break;
								}
								
								if(PartidaStringExtra.size() == 30){
									break;
								}
							}
							
							// Only a completed scan is cached, so an interrupted search never
							// stores partial results under this query.
							if(!Thread.currentThread().isInterrupted()){
								
								//Si no hay resultados genera uno para que el usuario lo vea.
								if(PartidaStringExtra.size() == 0){
									JSONObject IDAdd2;
									String noResultadosCampo="No se han encontrado resultados para tu búsqueda";
									int imageActual = context.getResources().getIdentifier("@drawable/no_search", null, context.getPackageName());
										IDAdd2 = new JSONObject();
										IDAdd2.put("titulo",busqueda);
										IDAdd2.put("descripcion",noResultadosCampo);
										IDAdd2.put("drawable",imageActual);
										IDAdd2.put("CodigoConcepto","sinresultado");
										IDAdd2.put("Partida", "");
										ArrayCacheJson.put(IDAdd2);
								}
								
								// Verifica gates the insert; when it returns true the results are
								// shown but not stored.
								if(!ClassSearch.Verifica()){
									//Cargo el json a cache en la base datos.
									ClassSearch.insertaCache(busqueda, ArrayCacheJson);
								}
							}
						}
						else{
							// Cached branch: each stored entry is turned back into a row, and its
							// partida name is pushed into PartidaStringExtra as in the scan.
							JSONArray cache = new JSONArray(ClassSearch.Recupera(busqueda));
							for (int i2 = 0; i2 < cache.length(); i2++) {
								
								if(Thread.currentThread().isInterrupted())
								{
								    break;
								}
								JSONObject json2 = cache.getJSONObject(i2);
								
								final String titulo = json2.getString("titulo");
								final String descripcion = json2.getString("descripcion");
								final int image = json2.getInt("drawable");
								final String CodeNL = json2.getString("CodigoConcepto");
								String NamePartidaCache= json2.getString("Partida");
								PartidaStringExtra.add(NamePartidaCache);
								
								
								Activity a = (Activity) context;
								a.runOnUiThread(new Runnable() { 
									public void run() {
										DatListview.add(new listviewadapter(titulo, descripcion,image,CodeNL));
										adapter.notifyDataSetChanged();
									}
								});
							
							}
						}
						
						// Final UI step for both branches; skipped when interrupted so a newer
						// search keeps control of the list and bar.
						if(!Thread.currentThread().isInterrupted()){
							
							final Activity a = (Activity) context;
							final ProgressBar LoadListBar = (ProgressBar)a.findViewById(R.id.progressBar_busqueda);
							a.runOnUiThread(new Runnable() {
								public void run() {
										try{
											LoadListBar.setVisibility(View.GONE);
											// After a fresh scan with no matches the list is still
											// empty here, so the no-results row is added now; on a
											// cached replay the stored placeholder already filled
											// the list.
											if(DatListview.size() == 0){
												int imageNull = context.getResources().getIdentifier("@drawable/no_search", null, context.getPackageName());
												String noResultadosCampo="No se han encontrado resultados para tu búsqueda";
												DatListview.add(new listviewadapter("\""+busqueda+"\"", noResultadosCampo,imageNull,"sinresultado"));
											}
											adapter.notifyDataSetChanged();
										}catch(NullPointerException e){
											e.printStackTrace();
										}
									
								}
							});
						}
						// The helper's database is closed after either branch has finished using
						// it.
						ClassSearch.closeDB();
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    		long endTime   = System.currentTimeMillis();
		    		long totalTime = (endTime - startTime);
		    		Log.d("Tiempo en milisegundosB", totalTime+"");
		    }
		});
	    ThreaPartida.start();
	    return ThreaPartida;
	}
	
	//Busca conceptos entre todos los codigos usando internamente un Thread
	public Thread RellenaPartidaThreadBusquedaConcep (final ArrayList<listviewadapter> DatListview,final boolean Premium,final ConceptosAdapter adapter, final String busqueda){
		// Same flow as RellenaPartidaThreadBusqueda, but scans every code in "codigos" key order
		// instead of the groups, uses SearchInsertaBusqueda2 for caching, and stores entries
		// without a "Partida" field.
		Thread ThreaPartida;
		
	    ThreaPartida = new Thread(new Runnable() {
		    @Override
		    public void run() {
		    		try {
		    			((Activity) context).runOnUiThread(new Runnable() {
		    				public void run() {
		    					DatListview.clear();
		    					adapter.notifyDataSetChanged();
		    				}
		    			});
		    			int parts=0;
		    			SearchInsertaBusqueda2 ClassSearch = new SearchInsertaBusqueda2(context);
		    			boolean esta = ClassSearch.Consulta(busqueda);
						if(!esta){
							
							// Iterating all keys means codes not listed in any partida are
							// searched too.
							JSONObject codigos = jsonObj.getJSONObject("codigos");
							Iterator<?> keys = iterate(codigos.keys()).iterator();
							JSONArray ArrayCacheJson = new JSONArray();
							int coincidencias=0;
							
							while( keys.hasNext() ){
				    	            
				            if(Thread.currentThread().isInterrupted())
							{
							    break;
							}
				    	            
				            String key = (String)keys.next();
				  
				            JSONObject conceptos = codigos.getJSONObject(key);
				            
				            // Codes without "descpcorto" are skipped entirely and cannot match.
				            if(conceptos.has("descpcorto")){
				            	String descripcion = conceptos.getString("descripcion");
								final String Codigo2 = conceptos.getString("codigo");
								int DescrpCorta = conceptos.getInt("descpcorto");
								int premium = conceptos.getInt("premium");
								String CodeImagen = conceptos.getString("image");
								CodeImagen = "@drawable/"+CodeImagen;
								final int image = context.getResources().getIdentifier(CodeImagen, null, context.getPackageName());
								
								if(premium == 1 && !Premium){
									descripcion=descripcion+" (Premium)";
								}
								
								//Creo 2 objetos, uno para descripcion larga y otro para descripcion corta
								String desccort="";
								String[] partsfullDesc = descripcion.split(" ");
								String descpcort="";
								
								for (int ab = 0; ab < DescrpCorta; ab++) {
									descpcort += partsfullDesc[ab]+" ";
								}
								
								for (parts = DescrpCorta; parts < partsfullDesc.length; parts++) {
									desccort += partsfullDesc[parts]+" ";
								}
								
								//Obtengo la actividad actual y la comparada con "busqueda" para contener las coincidencias
								Activity a = (Activity) context;
								if(descripcion.toLowerCase().contains(busqueda.toLowerCase())){	
									//Inserto en un arrayjson y propiedades para agrega en caso de no ser almacenadas en db cache
			    					JSONObject IDAdd2;
			    					
			    					IDAdd2 = new JSONObject();
			    					IDAdd2.put("titulo",""+descpcort);
			    					IDAdd2.put("descripcion",""+desccort);
			    					IDAdd2.put("drawable",image);
			    					IDAdd2.put("CodigoConcepto",Codigo2);
			    					ArrayCacheJson.put(IDAdd2);
			    					
			    					
			    					//Agrego en adapter para uso global
			    					final String descpcort2 = ""+descpcort;
									final String desccort2 = ""+desccort;
			    					a.runOnUiThread(new Runnable() {
									      public void run() {
									    	  DatListview.add(new listviewadapter(descpcort2, desccort2,image,Codigo2));
									    	  adapter.notifyDataSetChanged();
									      }
									});
			    					
			    					// Counts matches for the 30-result cap and for the no-results
			    					// placeholder below.
			    					coincidencias++;
								}
				            }
							
							// Checked once per key after any match, so the scan stops right after
							// the 30th match.
							if(coincidencias == 30){
								break;
							}

				            
				        }
							
							if(!Thread.currentThread().isInterrupted()){
								//BD cache se crea para almacenar datos relacionados con la consulta en caso de repetirse.
								
								if(coincidencias == 0){
									JSONObject IDAdd2;
									String noResultadosCampo="No se han encontrado resultados para tu búsqueda";
									int imageActual = context.getResources().getIdentifier("@drawable/no_search", null, context.getPackageName());
									IDAdd2 = new JSONObject();
									IDAdd2.put("titulo",busqueda);
									IDAdd2.put("descripcion",noResultadosCampo);
									IDAdd2.put("drawable",imageActual);
									IDAdd2.put("CodigoConcepto","sinresultado");
									ArrayCacheJson.put(IDAdd2);
								}
								
								// As in the partida search, only a completed scan is cached, and
								// only when Verifica returns false.
								if(!ClassSearch.Verifica()){
									//Cargo el json a cache en la base datos.
									ClassSearch.insertaCache(busqueda, ArrayCacheJson);
								}
							}
						}
						else{
							// Cached branch: entries are replayed in stored order; interruption
							// stops the replay early.
							JSONArray cache = new JSONArray(ClassSearch.Recupera(busqueda));
							for (int i2 = 0; i2 < cache.length(); i2++) {
								
								if(Thread.currentThread().isInterrupted())
								{
								    break;
								}
								JSONObject json2 = cache.getJSONObject(i2);
								
								final String titulo = json2.getString("titulo");
								final String descripcion = json2.getString("descripcion");
								final int image = json2.getInt("drawable");
								final String CodeNL = json2.getString("CodigoConcepto");
								
								Activity a = (Activity) context;
								a.runOnUiThread(new Runnable() {   
									public void run() {
										DatListview.add(new listviewadapter(titulo, descripcion,image,CodeNL));
										adapter.notifyDataSetChanged();
									}
								});
							
							}
						}
						
						// Shared final step: hides the bar and, if nothing was added, shows the
						// no-results row, then notifies the adapter.
						if(!Thread.currentThread().isInterrupted()){
							
							final Activity a = (Activity) context;
							final ProgressBar LoadListBar = (ProgressBar)a.findViewById(R.id.progressBar_busqueda);
							a.runOnUiThread(new Runnable() {
								public void run() {
										try{
											LoadListBar.setVisibility(View.GONE);
											if(DatListview.size() == 0){
												int imageNull = context.getResources().getIdentifier("@drawable/no_search", null, context.getPackageName());
												String noResultadosCampo="No se han encontrado resultados para tu búsqueda";
												DatListview.add(new listviewadapter("\""+busqueda+"\"", noResultadosCampo,imageNull,"sinresultado"));
											}
											adapter.notifyDataSetChanged();
										}catch(NullPointerException e){
											e.printStackTrace();
										}
									
								}
							});
						}
						
						// Reached after both branches, closing the second search helper's
						// database.
						ClassSearch.closeDB();
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    }
		});
	    ThreaPartida.start();
	    return ThreaPartida;
		
	}
	
	/**
	 * Returns the index of the first partida whose name equals name exactly, -1 on any error, and
	 * 100 when no name matches.
	 */
	public int getPositionPartida(String name){
		try {
				JSONArray partidas = jsonObj.getJSONArray("partidas");
				
				for (int i = 0; i < partidas.length(); i++) {	
						if(partidas.getJSONObject(i).getString("name").equals(name)){
							return i;
						}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return -1;
			}catch(Exception e){
				e.printStackTrace();
				return -1;
			}
		// Sentinel for "not found"; callers must treat 100 differently from a real index.
		return 100;
	}
	
	/**
	 * Synchronous version of RellenaPartidaThread: appends one row per code of the partida at
	 * position and returns that partida's name, or "" on error.
	 */
	public String RellenaPartida(ArrayList<listviewadapter> DatListview,int position,boolean Premium){
		long startTime = System.currentTimeMillis();
		try {
			JSONArray partidas = jsonObj.getJSONArray("partidas");
			
			
				// An out-of-range position throws JSONException and returns "" with no rows added.
				JSONObject partida = partidas.getJSONObject(position);
				JSONArray lista = partida.getJSONArray("lista");
				JSONObject codigos = jsonObj.getJSONObject("codigos");
				//Obtengo las partidas y las agrego a un JSONArray para recorrerlo 1 por 1
				for (int ii = 0; ii < lista.length(); ii++) {
					
					String actual = lista.getString(ii);
					
					JSONObject conceptos = codigos.getJSONObject(actual);
					
					String descripcion = conceptos.getString("descripcion");
					String Codigo2 = conceptos.getString("codigo");
					int DescrpCorta = conceptos.getInt("descpcorto");
					int premium = conceptos.getInt("premium");
					String CodeImagen = conceptos.getString("image");
					CodeImagen = "@drawable/"+CodeImagen;
					int image = context.getResources().getIdentifier(CodeImagen, null, context.getPackageName());
					int parts = 0;
					// The premium suffix is applied only when the caller's Premium flag is false.
					if(premium == 1 && !Premium){
						descripcion=descripcion+" (Premium)";
					}
					
					String desccort="";
					String[] partsfullDesc = descripcion.split(" ");
					String descpcort="";
					
					for (int ab = 0; ab < DescrpCorta; ab++) {
						descpcort += partsfullDesc[ab]+" ";
					}
					
					for (parts = DescrpCorta; parts < partsfullDesc.length; parts++) {
						desccort += partsfullDesc[parts]+" ";
					}
					
					// Rows are added straight to the list; the caller must notify its adapter.
					DatListview.add(new listviewadapter(""+descpcort, ""+desccort,image,Codigo2));
						
				}
				long endTime   = System.currentTimeMillis();
	    		long totalTime = endTime - startTime;
	    		Log.d("Tiempo en milisegundos", totalTime+"");
	    		return partida.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Returns the code's cost formatted to two decimals with a dot, or "0.00" on error.
	 */
	public String GetPrecioProducto(String codigo){

		try {
			JSONObject infCod = jsonObj.getJSONObject("codigos").getJSONObject(codigo);
			double costo = infCod.getDouble("costo");
			// DecimalFormat follows the default locale, so a comma decimal separator is replaced;
			// example: 12.5 gives "12,50" in such a locale and "12.50" is returned.
			DecimalFormat formatoDe = new DecimalFormat("0.00");
			String resultado = String.valueOf(formatoDe.format(costo));
			return resultado.replace(",", ".");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "0.00";
	}
	
	/**
	 * Fills an edit dialog with a code's description and unit and shows its cost, formatted as
	 * currency, only as a hint.
	 */
	public void GetInsumoAlert(String codigo,EditText dialog_nombre,EditText dialog_unidad,EditText dialog_costo){

		try {
			JSONObject infCod = jsonObj.getJSONObject("codigos").getJSONObject(codigo);
			String ActualDescription = infCod.getString("descripcion");
			String Actualunidad = infCod.getString("unidad");
			double costo = infCod.getDouble("costo");
			// Currency formatting uses the device's default locale, so symbol and separators vary
			// by device.
			NumberFormat format = NumberFormat.getCurrencyInstance();
			String formateado = String.valueOf(format.format(costo));
			dialog_nombre.setText(ActualDescription);
			dialog_unidad.setText(Actualunidad);
			dialog_costo.setHint(formateado);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Writes description, unit and cost back to a code and saves; an empty cost string is treated
	 * as "0.00".
	 */
	public void SetInsumoAlert(String codigo,String dialog_nombre,String dialog_unidad,String dialog_costo){
		try {
			JSONObject infCod = jsonObj.getJSONObject("codigos").getJSONObject(codigo);
			infCod.put("descripcion", dialog_nombre);
			infCod.put("unidad", dialog_unidad);
			if(dialog_costo.equals("")) {
				dialog_costo = "0.00";
			}
			DecimalFormat formatoDe = new DecimalFormat("0.00");
			// Rounds to two decimals through the same locale-dependent format and converts any
			// comma back to a dot before parsing; example: "7.5" becomes "7.50" and 7.5 is stored.
			dialog_costo = formatoDe.format(Double.parseDouble(dialog_costo));
			dialog_costo = dialog_costo.replace(",", ".");
			infCod.put("costo", Double.parseDouble(dialog_costo));
			SaveJson();
		} catch(NumberFormatException e){
			// Shown when the cost text cannot be parsed as a number; SaveJson is skipped in that
			// case.
			Toast.makeText(context, "Ha ocurrido un error, intentalo de nuevo... (code: 1501)",Toast.LENGTH_LONG).show();
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(context, "Ha ocurrido un error, intentalo de nuevo... (code: 1500)",Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns the code's "tipo", 0 when the code or field is missing.
	 */
	public int GetTipo(String codigo){
		int tipo = 0;
		try {
			JSONObject infCod = jsonObj.getJSONObject("codigos").getJSONObject(codigo);
			tipo = infCod.getInt("tipo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tipo;
	}
	
	/**
	 * True only when the code's "%" flag is 1, meaning it is a percentage code; false on any
	 * error.
	 */
	public boolean GetTipoPorcentaje(String codigo){
		int tipo = 0;
		try {
			JSONObject infCod = jsonObj.getJSONObject("codigos").getJSONObject(codigo);
			tipo = infCod.getInt("%");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		if(tipo ==1){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Builds a table inside the TablaConceptos layout with a second header, one row per matrix
	 * entry using its quantity as given and the child's description, unit and cost, then a total
	 * row.
	 */
	public Tabla GetTablaS(String cabecera,JSONArray matriz,Activity context){
		Tabla tabla = new Tabla(context,(LinearLayout)context.findViewById(R.id.TablaConceptos));
		try {
			tabla.agregarSecondCabecera(cabecera);
			JSONObject jsonCodigos = jsonObj.getJSONObject("codigos");	
			for (int i = 0; i < matriz.length(); i++) {
				JSONObject JsonMatriz2 = matriz.getJSONObject(i);
				String codigoMat2 = JsonMatriz2.getString("codigo");
				double cantidadMat2 = JsonMatriz2.getDouble("cantidad");
				
				JSONObject infCod = jsonCodigos.getJSONObject(codigoMat2);
				String desMat = infCod.getString("descripcion");
				String unidadMat = infCod.getString("unidad");
				double costoMat = infCod.getDouble("costo");
				
				// Passes this instance so the table can reach the catalog.
				tabla.agregarFilaTabla(cantidadMat2, unidadMat, desMat , costoMat , codigoMat2, false, this);
			}
			// The total row is added only if every matrix entry was read; a JSONException skips it
			// but still returns the table.
			tabla.AgregarTotal();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tabla;
	}
	
	/**
	 * Returns the live code object, so edits to it change the catalog directly; null when the code
	 * is missing.
	 */
	public JSONObject getCodigo(String codigo){
		JSONObject infCod = null;
		try {
			infCod = jsonObj.getJSONObject("codigos").getJSONObject(codigo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return infCod;
	}
	
	/**
	 * Recomputes the cost of each composite code from its matrix, repeating passes over all codes
	 * until the total cost settles, then saves and clears the pending-update flag.
	 */
	public void ActualizaPreciosBasicos(){
		//Reviso todos los precios de los codigos segun su matriz.	
			try {
					// -1 forces the first pass to count as changed; actualiza records that the
					// previous pass already matched.
					double costoactual = -1;
					boolean update = true;
					boolean actualiza = false;
					int vuelta = 0;
					while (update) {
						// Each pass reads codes in key order; a parent processed before its
						// children uses their old costs, which is why several passes are needed.
						JSONObject jsonCodigos = jsonObj.getJSONObject("codigos");
						Iterator<?> keys = iterate(jsonCodigos.keys()).iterator();
						double costoActualizadoTotal = 0;
						while( keys.hasNext() ){
				            String key = (String)keys.next();
				            JSONObject obj = jsonCodigos.getJSONObject(key);
				            // The total is taken before this code's own cost is recomputed, so it
				            // mostly reflects the previous pass's values.
				            costoActualizadoTotal = costoActualizadoTotal + obj.getDouble("costo");
				            // Percentage codes keep their stored cost and are never recomputed.
				            if(obj.getInt("%") == 1){
				            	continue;
				            }
				            JSONArray jsonmatriz = obj.getJSONArray("matriz");
				            if(jsonmatriz.length() > 0){
				            	double sumaMat = 0;
				            	double totalConPorcentaje = 0;
				            	for (int i = 0; i < jsonmatriz.length(); i++) {
									try {
										JSONObject JsonMatriz = jsonmatriz.getJSONObject(i);
										Double cantidadMat = JsonMatriz.getDouble("cantidad");
										String codigoMat = JsonMatriz.getString("codigo");
										String modoMat = JsonMatriz.getString("/");
										double calMat = 1.0D;
										// The "/" field selects the factor: "*" uses cantidad as
										// is, anything else uses its reciprocal; example: cantidad
										// 4 gives 4 with "*" and 0.25 otherwise.
										if(modoMat.equals("*")){
											calMat = calMat * cantidadMat;
										}
										else{
											calMat= 1/cantidadMat;
										}
										
										JSONObject jsonDatMatriz = jsonCodigos.getJSONObject(codigoMat);
										Double costoMat = jsonDatMatriz.getDouble("costo");
										int porcentajeMat = jsonDatMatriz.getInt("%");
										int tipoMat = jsonDatMatriz.getInt("tipo");
										// Non-percentage children add cost times factor; tipo 2
										// children also build the base that percentage children
										// apply to.
										if(porcentajeMat != 1){
											sumaMat = sumaMat + (costoMat* calMat);
										}
										if(tipoMat == 2){
											totalConPorcentaje = totalConPorcentaje + (calMat * costoMat);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
				            	
				            	double PorcentajeFinal = 0;
				            	// Second pass over the same matrix, needed because the percentage
				            	// base is complete only after the first pass.
				            	for (int i = 0; i < jsonmatriz.length(); i++) {
									try {
										JSONObject JsonMatriz = jsonmatriz.getJSONObject(i);
										Double cantidadMat = JsonMatriz.getDouble("cantidad");
										String codigoMat = JsonMatriz.getString("codigo");
										
										String modoMat = JsonMatriz.getString("/");
										double calMat = 1.0D;
										if(modoMat.equals("*")){
											calMat = calMat * cantidadMat;
										}
										else{
											calMat= 1/cantidadMat;
										}
										
										JSONObject jsonDatMatriz = jsonCodigos.getJSONObject(codigoMat);
										int porcentajeMat = jsonDatMatriz.getInt("%");
										if(porcentajeMat == 1){
											// A percentage child contributes base times its own
											// factor; its stored cost is ignored. Example: tipo 2
											// child at 100 with "*" 2 gives 200 to both sums; a
											// "%" child with "*" 0.05 adds 200 × 0.05 = 10, so the
											// parent costs 210.
											PorcentajeFinal = PorcentajeFinal + (totalConPorcentaje * calMat);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
				            	
				            	obj.put("costo", sumaMat + PorcentajeFinal);
				            	
				            }
				        }
						// Stops after two consecutive comparisons find an unchanged total, for
						// example totals 500, 510, 510, 510 end on the fourth pass.
						if(costoactual == costoActualizadoTotal){
							if(actualiza){
								update = false;
							}
							else{
								actualiza = true;
							}
						}
						else{
							actualiza = false;
						}
						
						vuelta++;
						// Hard cap of 100000 passes in case the totals never settle.
						if(vuelta > 100000){
							update = false;
						}
						costoactual = costoActualizadoTotal;
					}
					SaveJson();
					// Clears the preference that marks a recalculation as pending.
					setActualizaPreciosUpdate(false);
			} catch (JSONException e) {
					e.printStackTrace();
			}
	}
	
	/**
	 * Wraps an iterator as an Iterable whose iterator() always returns that same instance, so each
	 * wrapper can be used only once; every use here calls iterator() once.
	 */
	private <T> Iterable<T> iterate(final Iterator<T> i) {
	    return new Iterable<T>() {
	        public Iterator<T> iterator() {
	            return i;
	        }
	    };
	}
	
	/**
	 * Changes the cost in memory only; an unknown code is ignored, and SaveFile must be called to
	 * persist it.
	 */
	public void SetPrecio(String codigo,Double precionuevo){
		try {
			JSONObject jsonCodigos = jsonObj.getJSONObject("codigos");
			if(jsonCodigos.has(codigo)){
				JSONObject objCodigo = jsonCodigos.getJSONObject(codigo);
				objCodigo.put("costo", precionuevo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void SaveFile(){
		SaveJson();
	}

	/**
	 * Puts the code under key Codigo, replacing any existing entry with that key, then saves.
	 */
	public void addCodigo(String Codigo, JSONObject codigo) {
		try {
			JSONObject JsonCodigos = jsonObj.getJSONObject("codigos");
			JsonCodigos.put(Codigo, codigo);
			Log.d("Json",""+JsonCodigos.toString());
			SaveJson();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the matrix of an existing code and saves; returns false if the code is missing.
	 */
	public boolean setMatrizCodigo(String codigo, JSONArray matriz) {
		try {
				JSONObject json = jsonObj.getJSONObject("codigos").getJSONObject(codigo);
				json.put("matriz", matriz);
				Log.d("Json",""+json.toString());
				SaveJson();
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
	}
	
	/**
	 * Appends a code to the partida with this name, creating the partida with the given image if
	 * none matches; unlike addConceptoPartida it does not reject duplicates.
	 */
	public void AddCodigoArray(String codigo, String partida, String imagen) {
		try {
				JSONArray partidas = jsonObj.getJSONArray("partidas");
				int position = -1;
				for (int i = 0; i < partidas.length(); i++) {
					JSONObject objeto = partidas.getJSONObject(i);
					if(objeto.getString("name").equals(partida)){
						position = i;
						break;
					}
				}
				
				// -1 means no partida had this name, so a new one is appended with a one-item
				// list.
				if(position == -1){
					JSONObject object = new JSONObject();
					object.put("name", partida);
					object.put("image", imagen);
					JSONArray lista = new JSONArray();
					lista.put(codigo);
					object.put("lista", lista);
					partidas.put(object);
				}
				else{
					JSONObject objeto = partidas.getJSONObject(position);
					JSONArray lista = objeto.getJSONArray("lista");
					lista.put(codigo);
				}
				
				
				SaveJson();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	public boolean getActualizaPreciosUpdate(){
		// commit writes synchronously.
		SharedPreferences pref = context.getSharedPreferences("VarGlobal", Context.MODE_PRIVATE);
		// Defaults to false when the flag has never been written.
		return pref.getBoolean("Actualiza_Precios", false);
	}
	
	/**
	 * Stores the pending-recalculation flag; setting it to true also resets the stored
	 * "dateUpdate" to an empty string.
	 */
	public void setActualizaPreciosUpdate(boolean Precios){
		SharedPreferences pref = context.getSharedPreferences("VarGlobal", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("Actualiza_Precios",Precios).commit();
		if(Precios){
			setDateAct("");
		}
	}
	
	private void setDateAct(String dateUpdateNew){
		SharedPreferences pref = context.getSharedPreferences("VarGlobal", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("dateUpdate",dateUpdateNew).commit();
	}

	/**
	 * Appends every partida name in array order to the given list without clearing it first.
	 */
	public void getPartidas(ArrayList<String> arrayPartidas) {
		try {
			JSONArray partidas = jsonObj.getJSONArray("partidas");
			for (int i = 0; i < partidas.length(); i++) {
				JSONObject partida = partidas.getJSONObject(i);
				arrayPartidas.add(partida.getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends a code to the partida at position and saves, with no duplicate check.
	 */
	public void addPartida(int position,String codigo) {
		try {
				JSONArray partidas = jsonObj.getJSONArray("partidas");
				JSONObject partida = partidas.getJSONObject(position);
				JSONArray lista = partida.getJSONArray("lista");
				lista.put(codigo);
				SaveJson();
		} catch (JSONException e) {
				e.printStackTrace();
		}
	}

	/**
	 * Appends a whole partida object as given, without checking its fields or its name, and saves.
	 */
	public void addListPartida(JSONObject object) {
		try {
			JSONArray partidas = jsonObj.getJSONArray("partidas");
			partidas.put(object);
			SaveJson();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the name of the partida at position, or "" when it cannot be read.
	 */
	public String getMatrizName(int position) {
		try {
			JSONArray partidas = jsonObj.getJSONArray("partidas");
			JSONObject partida = partidas.getJSONObject(position);
			return partida.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Fills the list with the codes of one partida on a worker thread; rows are posted one by one
	 * without notifying, and a single notify at the end shows them.
	 */
	public void RellenaPartidaThread (final ArrayList<listviewadapter> DatListview,final int position,final boolean Premium,final ConceptosAdapter adapter){
	    Thread threadSuma = new Thread(new Runnable() {
	      @Override
	      public void run() {
	    	  long startTime = System.currentTimeMillis();
	    	  try {
	    		  JSONArray partida = jsonObj.getJSONArray("partidas").getJSONObject(position).getJSONArray("lista");
	    		  // Saved before the loop so the UI step can choose between the empty-folder view
	    		  // and the list.
	    		  final int numeroList = partida.length();
				  final JSONObject codigos = jsonObj.getJSONObject("codigos");
				  for (int ii = 0; ii < partida.length(); ii++) {
						JSONObject conceptos = codigos.getJSONObject(partida.getString(ii));
						String descripcion = conceptos.getString("descripcion");
						final String Codigo2 = conceptos.getString("codigo");
						int DescrpCorta = conceptos.getInt("descpcorto");
						int premium = conceptos.getInt("premium");
						String CodeImagen = conceptos.getString("image");
						CodeImagen = "@drawable/"+CodeImagen;
						// Drawable ids are resolved on the worker; an unknown image name gives 0.
						final int image = context.getResources().getIdentifier(CodeImagen, null, context.getPackageName());
						int parts = 0;
						if(premium == 1 && !Premium){
							descripcion=descripcion+" (Premium)";
						}
						
						String desccort="";
						String[] partsfullDesc = descripcion.split(" ");
						String descpcort="";
						
						for (int ab = 0; ab < DescrpCorta; ab++) {
							descpcort += partsfullDesc[ab]+" ";
						}
						
						for (parts = DescrpCorta; parts < partsfullDesc.length; parts++) {
							desccort += partsfullDesc[parts]+" ";
						}
						
						final String descpcort2 = ""+descpcort;
						final String desccort2 = ""+desccort;
						((Activity) context).runOnUiThread(new Runnable() {
						      // Only adds the row; the adapter is notified once at the end rather
						      // than per row.
						      public void run() {
						    	  DatListview.add(new listviewadapter(descpcort2, desccort2,image,Codigo2));
						      }
						});
						
				}	  
				  // Views are looked up on the worker but changed only inside the UI Runnable.
				  final Activity a = (Activity)context;
				  final ListView listView   = (ListView) a.findViewById(R.id.conceptospreliminares);
				  final ProgressBar sample = (ProgressBar) a.findViewById(R.id.progressBar2);
			      a.runOnUiThread(new Runnable() {
					public void run() {
							try{
								adapter.notifyDataSetChanged();
								sample.setVisibility(View.GONE);
							      // An empty partida shows the folderEmpty layout; otherwise the
							      // list becomes visible.
							      if(numeroList == 0){
							    	  	LinearLayout elementoVacio = (LinearLayout) a.findViewById(R.id.folderEmpty);
							    	  	elementoVacio.setVisibility(View.VISIBLE);
							      }
							      else{
							    	  listView.setVisibility(View.VISIBLE);
							      }
							}catch(NullPointerException e){
								e.printStackTrace();
							}catch(Exception e){
								e.printStackTrace();
							}
					}
			      });
				} catch (JSONException e) {
				e.printStackTrace();
			}
			long endTime   = System.currentTimeMillis();
			long totalTime = endTime - startTime;
			Log.d("Tiempo en milisegundosT", totalTime+"");
		  }
		});
	    threadSuma.start();
	}

	/**
	 * Builds a table for a requested quantity of one code: each matrix row is scaled by that
	 * quantity, then a total row is added; returns a header made of the formatted quantity and
	 * unit.
	 */
	public String GetTabla(double cantidadPedida,String Codigo, Activity context){
		try {
			Tabla tabla = new Tabla(context,(LinearLayout)context.findViewById(R.id.TablaConceptos));	
			JSONObject jsonCodigos = jsonObj.getJSONObject("codigos");
			JSONObject infCod = jsonCodigos.getJSONObject(Codigo);
			String desP = infCod.getString("descripcion");
			String unidadP = infCod.getString("unidad");
			JSONArray JsonMatriz = infCod.getJSONArray("matriz");
			
			//Cantidad pedida
			DecimalFormat formatoDe = new DecimalFormat("0.00");
			String cantElemento = formatoDe.format(cantidadPedida);
			// Example: quantity 10 and unit "m2" give "10.00 m2:" (or "10,00 m2:" in a comma
			// locale); this header is returned, not added to the table.
			String Cabecera = cantElemento+" "+unidadP+":";
			
			tabla.agregarCabecera(desP);
			
			for (int i = 0; i < JsonMatriz.length(); i++) {
				JSONObject JsonMatriz2 = JsonMatriz.getJSONObject(i);
				Double cantidadMat2 = JsonMatriz2.getDouble("cantidad");
				String codigoMat2 = JsonMatriz2.getString("codigo");
				String modoMat2 = JsonMatriz2.getString("/");
				double calMat2;
				// Example with quantity 10: cantidad 0.5 with "*" gives 5, and cantidad 4
				// otherwise gives 10 ÷ 4 = 2.5.
				if(modoMat2.equals("*")){
					calMat2 = cantidadMat2 * cantidadPedida;
				}
				else{
					calMat2= cantidadPedida/cantidadMat2;
				}
				JSONObject infCod2 = jsonCodigos.getJSONObject(codigoMat2);
				String geDes = infCod2.getString("descripcion");
				String getUni = infCod2.getString("unidad");
				Double costoUnidad = infCod2.getDouble("costo");
				// Percentage children ignore the requested quantity and keep their raw cantidad,
				// for example 0.05.
				if(infCod2.getInt("%") == 1){
					calMat2 = cantidadMat2;
				}
				
				tabla.agregarFilaTabla(calMat2, getUni, geDes , costoUnidad , codigoMat2, false, this);
			}
			tabla.AgregarTotal();
			return Cabecera;
		} catch (JSONException e) {
			e.printStackTrace();
			return "Reporta este error: soporte@app.example";
		}
	}

	/**
	 * Returns the shared live catalog, not a copy.
	 */
	public JSONObject getJsonObjG() {
		return jsonObj;
	}

	/**
	 * Removes a code key from "codigos" and saves; partida lists and other matrices that mention
	 * it are not touched, which eliminaCodigoVerif can check beforehand.
	 */
	public boolean eliminaCodigo(String codigo) {
		try {
			JSONObject JsonCodigos = jsonObj.getJSONObject("codigos");
			
			if(JsonCodigos.has(codigo)){
				JsonCodigos.remove(codigo);
				SaveJson();
				return true;
			}
			
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns -2 if the code is a percentage code, -1 on error, otherwise how many matrix entries
	 * in other codes refer to it.
	 */
	public int eliminaCodigoVerif(String codigo) {
		try
		{
			JSONObject JsonCodigos = jsonObj.getJSONObject("codigos");
			if(JsonCodigos.getJSONObject(codigo).getInt("%") == 1){
				return -2;
			}
			
		   Iterator<?> keys = iterate(JsonCodigos.keys()).iterator();
		   int contador = 0;
		   while( keys.hasNext() )
		   {
		      final String key = (String)keys.next();
		      // The code's own matrix is not counted.
		      if(codigo.equals(key)){
		    	  continue;
		      }
		      
		      JSONObject conp = JsonCodigos.getJSONObject(key);
		      
		      int tipo = conp.getInt("tipo");
		      // Codes of tipo 1 are skipped, so their matrices never add to the count.
		      if(tipo == 1){
		    	  continue;
		      }
		      
		      JSONArray matCon = conp.getJSONArray("matriz");
		      if(matCon.length() > 0){
		    	  for (int i = 0; i < matCon.length(); i++) {
			    	  JSONObject detalles = matCon.getJSONObject(i);
			    	  String codigoMatAnidada = detalles.getString("codigo");
			    	  // Every matching entry counts, so a matrix naming the code twice adds 2.
			    	  if(codigo.equals(codigoMatAnidada)){
			    		  contador++;
			    	  }
			    	  
			      }
		      }
		   }
		   return contador;
		   
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Renames the partida at position and saves; false on a bad index or any other error.
	 */
	public boolean renombraPartida(int position,String nombre) {
		try {
			JSONArray partidas = jsonObj.getJSONArray("partidas");
			JSONObject objeto = partidas.getJSONObject(position);
			objeto.put("name", nombre);
			SaveJson();
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	//retorna 0 si se borro, retorna -1 si ocurrio error, retorna mayor a 0 si contiene codigos la partida.
	public int borraPartida(int position){
		// Deletes the partida only when its list is empty.
		try {
			JSONArray partidas = jsonObj.getJSONArray("partidas");
			JSONObject objeto = partidas.getJSONObject(position);
			JSONArray arrayCodigos = objeto.getJSONArray("lista");
			if(arrayCodigos.length() == 0){
				// JSONArray.remove exists from API 19 (KitKat); older devices rebuild the array
				// without that index and store it back.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
					partidas.remove(position);
				}
				else{
					JSONArray arrayNuevo = new JSONArray();
					for (int i = 0; i < partidas.length(); i++) {
						if(!(position == i)){
							arrayNuevo.put(partidas.getJSONObject(i));
						}
					}
					jsonObj.put("partidas", arrayNuevo);
				}
				SaveJson();
				return 0;
			}
			else{
				// A non-empty partida is kept and the number of its codes is returned, so the
				// caller can warn first.
				return arrayCodigos.length();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}catch (Exception e){
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Adds a code to a partida's list unless it is already there; returns false for a duplicate or
	 * on error.
	 */
	public boolean addConceptoPartida(int position, String codigo) {
		try {
			JSONArray partidas = jsonObj.getJSONArray("partidas");
			JSONObject objeto = partidas.getJSONObject(position);
			JSONArray arrayCodigos = objeto.getJSONArray("lista");
			for (int i = 0; i < arrayCodigos.length(); i++) {
				if(arrayCodigos.getString(i).equals(codigo)){
					return false;
				}
			}
			arrayCodigos.put(codigo);
			SaveJson();
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Removes the entry at index i from the partida's list and saves, using the same API 19 split
	 * as borraPartida.
	 */
	public boolean borraConcepto(int position, int i) {
		try {
			JSONArray partidas = jsonObj.getJSONArray("partidas");
			JSONObject objeto = partidas.getJSONObject(position);
			JSONArray arrayCodigos = objeto.getJSONArray("lista");
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				arrayCodigos.remove(i);
			}
			else{
				JSONArray arrayNuevo = new JSONArray();
				for (int z = 0; z < arrayCodigos.length(); z++) {
					if(!(i == z)){
						// The older path copies every other entry as a string and stores the
						// rebuilt list back into the partida.
						arrayNuevo.put(arrayCodigos.getString(z));
					}
				}
				objeto.put("lista", arrayNuevo);
			}
			
			
			SaveJson();
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Walks a code's matrix recursively, removing each descendant's key from codigos; matrices are
	 * read from the real catalog through getCodigo, while removals happen only in the object
	 * passed in.
	 */
	private void eliminaCodigos(JSONObject codigos, String codigo){
		try {
			JSONObject objeto = getCodigo(codigo);
			JSONArray matriz = objeto.getJSONArray("matriz");
			
			for (int i = 0; i < matriz.length(); i++) {
				String codigoHijo = matriz.getJSONObject(i).getString("codigo");
				if(codigos.has(codigoHijo)){
					codigos.remove(codigoHijo);
				}
				// Recurses even when the child was already removed, so the whole subtree below it
				// is walked.
				eliminaCodigos(codigos, codigoHijo);
			}
		} catch (JSONException e) {
			// A child code absent from the catalog makes getCodigo return null; the resulting
			// exception is caught here and ends only that branch.
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Mark-and-sweep clean-up: every code starts as a candidate, those reachable from any partida
	 * list directly or through matrices are dropped from the candidates, the rest are deleted from
	 * the catalog, and the file is saved.
	 */
	public boolean LimpiaFile() {
			try {
				JSONObject JsonCodigos = jsonObj.getJSONObject("codigos");
				JSONObject Temp_Json = new JSONObject();
				Iterator<?> keysCodigos = iterate(JsonCodigos.keys()).iterator();
				
				//Crea un jsonobject con todos los codigos existentes. (Temp_Json)
				while(keysCodigos.hasNext()){
				      final String key = (String)keysCodigos.next();
				      // The value is only a marker; only the presence of the key matters.
				      Temp_Json.put(key, true);
				}
				
				//Recorre cada elemento y se comprueba los nodos que contienen hijos, padres, etc para eliminar del Temp_Json
				JSONArray partidas = jsonObj.getJSONArray("partidas");
				for (int i = 0; i < partidas.length(); i++) {
					JSONObject objeto = partidas.getJSONObject(i);
					JSONArray arrayCodigos = objeto.getJSONArray("lista");
					
					for (int j = 0; j < arrayCodigos.length(); j++) {
						String codigo = arrayCodigos.getString(j);
						if(Temp_Json.has(codigo)){
							Temp_Json.remove(codigo);
						}
						// Removes the matrix descendants of each listed code, so a code used only
						// inside another listed code's matrix survives.
						eliminaCodigos(Temp_Json, codigo);
					}
				}
				
				// Whatever is left in Temp_Json is not reachable from any partida; example: codes
				// A, B, C with A listed and B in A's matrix leave only C, which is deleted.
				Iterator<?> keys = iterate(Temp_Json.keys()).iterator();
				while(keys.hasNext()){
				      final String key = (String)keys.next();
				      if(JsonCodigos.has(key)){
				    	  // Keys are removed from JsonCodigos, not from Temp_Json, so this loop
				    	  // does not change the object it iterates.
				    	  JsonCodigos.remove(key);
				      }
				}
				
				// Saves only after the whole sweep has finished; a JSONException before this
				// returns false and nothing is written.
				SaveJson();
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
	}
	
}
