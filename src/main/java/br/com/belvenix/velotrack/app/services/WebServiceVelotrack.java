/*
 * Wraps the tracking back end's REST API for the app's screens. One process-wide instance keeps
 * the first Context it was given and a single set of HTTP timeouts. Each call builds a URL from
 * HOST and a template, creates a new HttpClient on the shared params, and sends JSON headers plus
 * a browser header; most calls also send the session uid header. A 200 body is turned into model
 * objects, and vehicles are often written to SessionCache. The shared checkStatusCode ends the
 * session and opens the login screen on 401, 406 or 408. Most failures are logged and returned as
 * a default value, while UnknownHostException is often rethrown so callers can report a missing
 * network.
 */
package br.com.belvenix.velotrack.app.services;

import android.content.Context;
import android.content.Intent;
import android.os.NetworkOnMainThreadException;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import br.com.belvenix.velotrack.app.Models.CompanyContacts;
import br.com.belvenix.velotrack.app.Models.MenuItem;
import br.com.belvenix.velotrack.app.Models.Place;
import br.com.belvenix.velotrack.app.Models.PointInterest;
import br.com.belvenix.velotrack.app.Models.RecoverPasswordResponse;
import br.com.belvenix.velotrack.app.Models.Splash;
import br.com.belvenix.velotrack.app.Models.Trip;
import br.com.belvenix.velotrack.app.activities.AlertaSilenciarActivity;
import br.com.belvenix.velotrack.app.activities.AlertasActivity;
import br.com.belvenix.velotrack.app.activities.LoginActivity;
import br.com.belvenix.velotrack.app.bean.AlertDeactivation;
import br.com.belvenix.velotrack.app.bean.AlertMotive;
import br.com.belvenix.velotrack.app.bean.Alerta;
import br.com.belvenix.velotrack.app.bean.Comando;
import br.com.belvenix.velotrack.app.bean.Coordinate;
import br.com.belvenix.velotrack.app.bean.Fence;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.util.AppHelper;
import br.com.belvenix.velotrack.app.util.MD5;
import br.com.belvenix.velotrack.app.util.SessionCache;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebService do Velotrack
 *
 */
public class WebServiceVelotrack {

	/**
	 * Created lazily by getInstance and then reused. The Context it holds comes from the first
	 * getInstance call, so a Context passed on any later call is never stored.
	 */
	private static WebServiceVelotrack instance;
	/**
	 * Used to read and clear the login session, to get the package name sent as bundle_id and in
	 * the splash path, to start LoginActivity and to show toasts. It is set once, in the
	 * constructor.
	 */
	private Context context;

	/**
	 * Request path templates filled by String.format, with HOST always as the first argument. A %d
	 * slot needs an integral value, and passing a String there throws
	 * IllegalFormatConversionException; most methods catch that and return their default. For
	 * example, URL_COMANDOS with customer 7 and device 3 gives HOST +
	 * "/customer/7/devices/3/model-command".
	 */
	private String URL_LOGIN = "%s/mobile/login";
	private String URL_ULTIMAS_POSICOES = "%s/customer/%d/current-position";
	private String URL_COMANDOS = "%s/customer/%d/devices/%d/model-command";
	private String URL_ENVIAR_COMANDO = "%s/customer/%d/devices/%d/commands";
	/**
	 * Same path as URL_VERIFICAR_PANICO; only the HTTP verb differs. ativarPanico sends a POST to
	 * it, and verificaPanico sends a GET with device slot 0.
	 */
	private String URL_ATIVAR_PANICO = "%s/customer/%d/devices/%d/panic";
	private String URL_VERIFICAR_PANICO = "%s/customer/%d/devices/%d/panic";
	private String URL_COORDINATES = "%s/customer/%d/device/%d/coordinates";
	private String URL_POSITIONS = "%s/mobile/%s/positionv2";
	/**
	 * The template already holds a query string ("?v=2"), so any parameter appended to it later
	 * must start with "&" rather than "?".
	 */
	private String URL_FENCES = "%s/mobile/%s/fence?v=2";
	private String URL_ADD_FENCE = "%s/mobile/%s/fence/";
	private String URL_EDIT_FENCE = "%s/mobile/%s/fence/%s";
	private String URL_ALERTS = "%s/customer/%s/alerts";
	/**
	 * Same path as URL_SET_ALERT_AS_READED. alerta reads one alert with a GET on it, and
	 * marcaAlertaComoLido sends a PUT to the identical path.
	 */
	private String URL_ALERT = "%s/customer/%s/alerts/%s";
    private String URL_SET_ALERT_AS_READED = "%s/customer/%s/alerts/%s";
	private String URL_ALERT_MOTIVES = "%s/customer/%s/alertMotive";
	private String URL_ALERT_DEACTIVATION = "%s/customer/%s/alertDeactivation";
	private String URL_INFO = "%s/mobile/%s/device/%s";
	private String URL_SMC = "%s/mobile/%s/device/%s/smc/%s";
	private String URL_BATTERY = "%s/mobile/%s/device/%s/battery/%s";
	private String URL_SMPT = "%s/mobile/%s/device/%s/smpt/%s";
	private String URL_DIGITAL = "%s/mobile/%s/device/%s/digital/%s";
	private String URL_ANALOG = "%s/mobile/%s/device/%s/analog/%s";
	private String URL_TEMPERATURE = "%s/mobile/%s/device/%s/temperature/%s";
	private String URL_REGISTER_SNS = "%s/mobile/%s/register-sns";
	private String URL_REGISTER_TOKEN = "%s/mobile/%s/token";
	private String URL_UNREGISTER_TOKEN = "%s/mobile/%s/untoken";
	private String URL_TRIP = "%s/mobile/%s/trip-device";
	private String URL_TRIP_COORDINATE = "%s/mobile/%s/trip-device/%s/coordinates";
	private String URL_PARAMETERS = "%s/user/%s/parameter";

	/**
	 * Read when the instance is constructed, falling back to the built-in API base when the
	 * "velotrack.host" system property is absent. To take effect, the property must be set before
	 * the first getInstance call. Every template and hand-built URL starts with this value.
	 */
	private String HOST = System.getProperty("velotrack.host", "https://api.tracking-service.example/api/index.php");

	/**
	 * 25 * 1000 = 25000 ms. It is used both as the connection timeout and as the socket read
	 * timeout, so one stalled request can block its calling thread for up to 25 seconds per phase.
	 */
	private int TIMEOUT = 25 * 1000;

	/**
	 * Sent as the "browser" header on most requests and as desc_useragent in the login and
	 * first-password bodies.
	 */
	private String BROWSER = "Android";
	/**
	 * Fixed browser-style User-Agent header added to most requests. The two password-recovery
	 * calls send no headers at all.
	 */
	private String USER_AGENT = "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/29.0.1547.66 Safari/537.36";

	/**
	 * Timeout settings shared by every DefaultHttpClient this class creates. Many methods set the
	 * same two timeouts on it again before each request; the values never change, so doing so is
	 * harmless. recoverPassword and sendRecoverPassword build their own local params instead.
	 */
	private HttpParams httpParams;

	/**
	 * Private, so the only way to obtain an instance is getInstance, which keeps a single shared
	 * object.
	 */
	private WebServiceVelotrack(Context c) {
		this.context = c;
		Log.i("velotrack", "instance of " + context.toString());

		// Builds the shared params once and applies TIMEOUT to both connecting and reading. Every
		// client created later inherits these limits.
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
	}

	/**
	 * Metodo para obter a instancia da interface
	 */
	public static WebServiceVelotrack getInstance(Context c) {
		// Constructs the instance only when none exists yet. After that the argument is ignored,
		// and getContext keeps returning the first caller's Context.
		if (instance == null) {
			instance = new WebServiceVelotrack(c);
		}
		return instance;
	}

	/**
	 * Servico que consulta o web service do Velotrack
	 *
	 * @throws UnknownHostException
	 */
	public Usuario login(String email, String password)
			throws NetworkOnMainThreadException, UnknownHostException {
		// Ends as null on a non-200 status or on any failure other than UnknownHostException. It
		// becomes a Usuario only when a 200 body parses.
		Usuario usuario = null;
		// Millisecond clock value that is hashed into desc_uid and also sent as desc_data. Because
		// it changes on every call, desc_uid differs between two logins with the same credentials.
		long timestamp = Calendar.getInstance().getTimeInMillis();
		String descData = String.valueOf(timestamp);
		String passwordMD5 = MD5.parse(password);
		// Left-pads the hash with zeros until it has 32 characters. For example, a 30-character
		// result gets two "0" characters prepended. This gives a fixed-width value before it is
		// embedded in desc_uid.
		while (passwordMD5.length() < 32) {
			passwordMD5 = "0" + passwordMD5;
		}
		String descUid = MD5.parse(email.trim() + ":" + passwordMD5 + ":"
				+ descData);
		String descUserAgent = BROWSER;

		try {
			JSONObject obj = new JSONObject();
			obj.put("desc_uid", descUid);
			obj.put("desc_data", descData);
			obj.put("desc_useragent", descUserAgent);
			obj.put("email", email);
			// Sends the app's package name so the server receives which app build is signing in;
			// getSplash and registraToken send it too.
			obj.put("bundle_id", getContext().getPackageName());

			String json = obj.toString();
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			String url = String.format(URL_LOGIN, HOST);
			HttpPost httpPost = new HttpPost(url);
			StringEntity se = new StringEntity(json);
			httpPost.setEntity(se);
			httpPost.addHeader("Accept", "application/json");
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("browser", BROWSER);
			httpPost.addHeader("User-Agent", USER_AGENT);
			HttpResponse response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			// Reads the body before the status is checked, so the entity is consumed on every
			// status and not only on success.
			String strResponse = responseToString(response);
			if (statusCode == 200) {
				JSONObject j = new JSONObject(strResponse);
				usuario = new Usuario(j);
				// Stores the new user in VelotrackSession before returning it, so other screens
				// can load it without calling login again.
				VelotrackSession.getInstance(context).guardar(usuario);
				return usuario;
			} else {
				// A non-200 answer and a swallowed exception both come out as null, so callers
				// cannot tell a rejected login from a failed one.
				return null;
			}
		} catch (UnknownHostException e) {
			// Rethrown as a new exception with the same message so callers can show an offline
			// message. Every other exception is only printed and leads to the return below.
			throw new UnknownHostException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only after a swallowed exception. It is usually null, but if the Usuario was
		// built and saving it to the session then threw, that built user is returned even though
		// it was never stored.
		return usuario;
	}
	
	
	/**
	 * Sets the password for a first login, using the same desc_uid scheme as login plus the new
	 * password and its confirmation in the body. It returns true only when the server answers 200
	 * with a body that parses as JSON.
	 */
	public boolean createNewPasswordWhenFirstLogin(String password, String passwordConfirmation, String email, String token) throws NetworkOnMainThreadException, UnknownHostException {
		boolean success = false;
		long timestamp = Calendar.getInstance().getTimeInMillis();
		String descData = String.valueOf(timestamp);
		String passwordMD5 = MD5.parse(password);
		while (passwordMD5.length() < 32) {
			passwordMD5 = "0" + passwordMD5;
		}
		String descUid = MD5.parse(email.trim() + ":" + passwordMD5 + ":"
				+ descData);
		String descUserAgent = BROWSER;
		try {
			JSONObject obj = new JSONObject();
			obj.put("desc_uid", descUid);
			obj.put("desc_data", descData);
			obj.put("desc_useragent", descUserAgent);
			obj.put("password", password);
			obj.put("password_confirmation", passwordConfirmation);

			String json = obj.toString();
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			// The token is appended as given to the path, with no encoding and no format template.
			String url = this.HOST + "/create-new-password/" + token;
			HttpPost httpPost = new HttpPost(url);
			StringEntity se = new StringEntity(json);
			httpPost.setEntity(se);
			httpPost.addHeader("Accept", "application/json");
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("browser", BROWSER);
			httpPost.addHeader("User-Agent", USER_AGENT);
			HttpResponse response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			String strResponse = responseToString(response);
			if (statusCode == 200) {
				// The parsed object is not used. The parse only matters because a 200 with a
				// non-JSON body throws here, and that skips the assignment of true.
				JSONObject j = new JSONObject(strResponse);
				success = true;
			} else {
				success = false;
			}
		} catch (UnknownHostException e) {
			throw new UnknownHostException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Servico que consulta o web service do Velotrack
	 *
	 * @throws UnknownHostException
	 */
	public List<Veiculo> positions(String uid, long idCustomer)
			throws NetworkOnMainThreadException, UnknownHostException {
		// Returned empty for any status other than 200 or 401. After an exception midway through
		// parsing it holds the vehicles parsed so far.
		List<Veiculo> list = new ArrayList<Veiculo>();

		try {
            // Applies the same values the constructor already set; the shared params are
            // unchanged.
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			// URL_POSITIONS takes idCustomer in a %s slot, so a customer id of 42 yields HOST +
			// "/mobile/42/positionv2".
			String url = String.format(URL_POSITIONS, HOST, idCustomer);
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept", "application/json; charset=UTF-8");
			httpGet.addHeader("Content-Type", "application/json");
			httpGet.addHeader("browser", BROWSER);
			httpGet.addHeader("User-Agent", USER_AGENT);
			httpGet.addHeader("uid", uid);
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				String strResponse = responseToString(response);
				Log.i("velotrack", strResponse);
                JSONArray array = new JSONArray(strResponse);
				for (int i = 0; i < array.length(); i++) {
					JSONObject j = array.getJSONObject(i);
					Veiculo v = new Veiculo(j);
					// Each vehicle goes into SessionCache before it is added to the list. If
					// element k fails to parse, the first k vehicles stay both cached and in the
					// returned list.
					SessionCache.getInstance().putVeiculo(v);
					list.add(v);
                }
			}else if(statusCode == 401){
                   String strResponse = responseToString(response);
                JSONObject j = new JSONObject(strResponse);
                VelotrackSession session = VelotrackSession.getInstance(getContext());
                Usuario u = session.carregar();
                // If either key is missing, the getter throws. The exception is caught below and
                // the method returns the empty list instead of null.
                u.setActive(j.getBoolean("customer_active"));
                u.setLoginMessage(j.getString("customer_message"));
                session.guardar(u);
                return null;
            }
		} catch (UnknownHostException e) {
			throw new UnknownHostException(e.getMessage());
		} catch (Exception e) {
			mostrarDebug("EXCEPTION " + e.getMessage());
			e.printStackTrace();
		}

		return list;
	}

    /**
     * Asks the server whether panic is authorised for the customer. It returns false on any status
     * other than 200, on a missing "autorizado" key and on any exception except
     * UnknownHostException.
     */
    public boolean verificaPanico(String uid, long idCustomer)
            throws NetworkOnMainThreadException, UnknownHostException {
        boolean retorno = false;

        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            // The device slot is filled with 0, so the check is made per customer: customer 7
            // gives HOST + "/customer/7/devices/0/panic".
            String url = String.format(URL_VERIFICAR_PANICO, HOST, idCustomer,
                    0);
            HttpGet httpGet = new HttpGet(url);
            httpGet.addHeader("Accept", "application/json; charset=UTF-8");
            httpGet.addHeader("Content-Type", "application/json");
            httpGet.addHeader("browser", BROWSER);
            httpGet.addHeader("User-Agent", USER_AGENT);
            httpGet.addHeader("uid", uid);
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // Runs before the 200 branch, so a 401, 406 or 408 ends the session and opens the
            // login screen while this method still returns false.
            checkStatusCode(statusCode);
            if (statusCode == 200) {
                String strResponse = responseToString(response);
                Log.i("velotrack", strResponse);
                JSONObject jsonObject;
                jsonObject = new JSONObject(strResponse);
                retorno = jsonObject.getBoolean("autorizado");
            }
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
        }

        return retorno;
    }

    /**
     * Loads the user's geofences. An empty list comes back for an empty array, for any status
     * other than 200 and for any exception except UnknownHostException.
     */
    public List<Fence> fences(String uid, long idUser)
            throws NetworkOnMainThreadException, UnknownHostException {
        List<Fence> list = new ArrayList<Fence>();

        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            // URL_FENCES already ends in "?v=2", so a user id of 12 yields HOST +
            // "/mobile/12/fence?v=2".
            String url = String.format(URL_FENCES, HOST, idUser);
            HttpGet httpGet = new HttpGet(url);
            httpGet.addHeader("Accept", "application/json; charset=UTF-8");
            httpGet.addHeader("Content-Type", "application/json");
            httpGet.addHeader("browser", BROWSER);
            httpGet.addHeader("User-Agent", USER_AGENT);
            httpGet.addHeader("uid", uid);
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            checkStatusCode(statusCode);
            if (statusCode == 200) {
                String strResponse = responseToString(response);
                Log.i("velotrack", strResponse);
                JSONArray array = new JSONArray(strResponse);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject j = array.getJSONObject(i);
                    Fence f = new Fence(j);
                    list.add(f);
                }
            }
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Creates a geofence from fence.getJson(). No outcome is returned; status and body are only
     * logged, and apart from UnknownHostException, errors are printed and dropped.
     */
    public void addFence(String uid, long idUser, Fence fence)
            throws NetworkOnMainThreadException, UnknownHostException {
        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            JSONObject obj = fence.getJson();
            String json = obj.toString();
            StringEntity se = new StringEntity(json);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            String url = String.format(URL_ADD_FENCE, HOST, idUser);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(se);
            httpPost.addHeader("Accept", "application/json; charset=UTF-8");
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.addHeader("browser", BROWSER);
            httpPost.addHeader("User-Agent", USER_AGENT);
            httpPost.addHeader("uid", uid);
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            // The body is read and logged before the status check, so any error text the server
            // sends is logged. On a 200 the same text is logged a second time.
            String strResponse = responseToString(response);
            Log.i("velotrack", strResponse);
            checkStatusCode(statusCode);
            if (statusCode == 200) {
                Log.i("velotrack", strResponse);
            }
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Updates an existing geofence by sending fence.getEditJson() with PUT to a path that ends in
     * the fence's id. Like addFence, it reports nothing back to the caller.
     */
    public void editFence(String uid, long idUser, Fence fence)
            throws NetworkOnMainThreadException, UnknownHostException {
        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            JSONObject obj = fence.getEditJson();
            String json = obj.toString();
            StringEntity se = new StringEntity(json);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            // The third slot takes fence.getIdfence(). For user 12 and fence 8 this yields HOST +
            // "/mobile/12/fence/8".
            String url = String.format(URL_EDIT_FENCE, HOST, idUser,
                    fence.getIdfence());
            HttpPut httpPut = new HttpPut(url);
            httpPut.setEntity(se);
            httpPut.addHeader("Accept", "application/json; charset=UTF-8");
            httpPut.addHeader("Content-Type", "application/json");
            httpPut.addHeader("browser", BROWSER);
            httpPut.addHeader("User-Agent", USER_AGENT);
            httpPut.addHeader("uid", uid);
            HttpResponse response = httpClient.execute(httpPut);
            int statusCode = response.getStatusLine().getStatusCode();
            String strResponse = responseToString(response);
            Log.i("velotrack", strResponse);
            checkStatusCode(statusCode);
            if (statusCode == 200) {
                Log.i("velotrack", strResponse);
            }
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
	 * Servico que consulta o web service do Velotrack
	 *
	 * @throws UnknownHostException
	 */
	public List<Coordinate> coordinates(String uid, long idUser, long idDevice,
			String dtIni, String hrIni, String dtFim, String hrFim)
			throws NetworkOnMainThreadException, UnknownHostException {
		// Collects a device's positions between a start and an end date and time. It returns an
		// empty list on any status other than 200 or on any failure except UnknownHostException.
		List<Coordinate> list = new ArrayList<Coordinate>();

		try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			String url = String.format(URL_COORDINATES, HOST, idUser, idDevice);

			// The four date and hour values are concatenated as given, without URL encoding.
			// Callers must therefore pass text that is already valid inside a query string, in the
			// format the server expects.
			url += "?scenario=mobile&dthr_inicio=" + dtIni + "&hora_inicio="
					+ hrIni + "&dthr_fim=" + dtFim + "&hora_fim=" + hrFim;

			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept", "application/json; charset=UTF-8");
			httpGet.addHeader("Content-Type", "application/json");
			httpGet.addHeader("browser", BROWSER);
			httpGet.addHeader("User-Agent", USER_AGENT);
			httpGet.addHeader("uid", uid);
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			checkStatusCode(statusCode);
			if (statusCode == 200) {
				String strResponse = responseToString(response);
				Log.i("coordinates", strResponse);
				JSONArray array = new JSONArray(strResponse);
				for (int i = 0; i < array.length(); i++) {
					JSONObject j = array.getJSONObject(i);
					Coordinate c = new Coordinate(j);
					list.add(c);
				}
			}
		} catch (UnknownHostException e) {
			throw new UnknownHostException(e.getMessage());
		} catch (Exception e) {
			mostrarDebug("EXCEPTION " + e.getMessage());
			e.printStackTrace();
		}

		return list;
	}

    /**
     * Método para pegar o parâmetro device_offline_map_hours
     * @return long com o tempo em horas que o usuario quer visualizar as ultimas coordenadas bloqueadas.
     */
    public long getParameterDeviceOffline(String uid, long idUser)
            throws NetworkOnMainThreadException, UnknownHostException {
        // Default of 24 hours, returned when the status is not 200, when device_offline_map_hours
        // is missing or unreadable, or when the request fails.
        long retorno = 24;
        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            String url = String.format(URL_PARAMETERS, HOST, idUser);
            HttpGet httpGet = new HttpGet(url);
            httpGet.addHeader("Accept", "application/json; charset=UTF-8");
            httpGet.addHeader("Content-Type", "application/json");
            httpGet.addHeader("browser", BROWSER);
            httpGet.addHeader("User-Agent", USER_AGENT);
            httpGet.addHeader("uid", uid);
            // The language header is sent only by the parameter, alert and alert-motive calls, so
            // only those responses can be localised by the server.
            httpGet.addHeader("lang", AppHelper.getLang());
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            checkStatusCode(statusCode);
            if (statusCode == 200) {
                String strResponse = responseToString(response);
                Log.i(AlertasActivity.TAG, strResponse);
                JSONObject j = new JSONObject(strResponse);
                retorno = j.getLong("device_offline_map_hours");
            }
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
        }
        return retorno;
    }

	/**
	 * Servico que consulta o web service do Velotrack
	 *
	 * @throws UnknownHostException
	 */
	public List<Alerta> alertas(String uid, long idUser, long idCustomer)
			throws NetworkOnMainThreadException, UnknownHostException {
		// Lists the customer's alerts for one user. Each array element becomes an Alerta; any
		// other outcome gives an empty or partly filled list.
		List<Alerta> list = new ArrayList<Alerta>();

		try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			String url = String.format(URL_ALERTS, HOST, idCustomer);
			// idUser goes into the query string rather than the path. For customer 7 and user 12
			// this gives HOST + "/customer/7/alerts?iduser=12&scenario=mobile".
			url += "?iduser=" + idUser + "&scenario=mobile";
			Log.d(AlertasActivity.TAG, "URL ALERTAS: " + url);
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept", "application/json; charset=UTF-8");
			httpGet.addHeader("Content-Type", "application/json");
			httpGet.addHeader("browser", BROWSER);
			httpGet.addHeader("User-Agent", USER_AGENT);
			httpGet.addHeader("uid", uid);
			httpGet.addHeader("lang", AppHelper.getLang());
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			checkStatusCode(statusCode);
			if (statusCode == 200) {
				String strResponse = responseToString(response);
				Log.i(AlertasActivity.TAG, strResponse);
				JSONArray array = new JSONArray(strResponse);
				for (int i = 0; i < array.length(); i++) {
					JSONObject j = array.getJSONObject(i);
					Alerta a = new Alerta(j);
					list.add(a);
				}
			}
		} catch (UnknownHostException e) {
			throw new UnknownHostException(e.getMessage());
		} catch (Exception e) {
			mostrarDebug("EXCEPTION " + e.getMessage());
			e.printStackTrace();
		}

		return list;
	}
	
	/**
	 * Servico que consulta o web service do Velotrack
	 *
	 * @throws UnknownHostException
	 */
	public Alerta alerta(String uid, long idUser, long idCustomer, long idAlerta)
			throws NetworkOnMainThreadException, UnknownHostException {
		// Stays null unless a 200 body holds at least one element. An empty array makes get(0)
		// throw JSONException, which is caught below.
		Alerta a = null;

		try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			String url = String.format(URL_ALERT, HOST, idCustomer, idAlerta);
			url += "?scenario=mobile";
			Log.d(AlertasActivity.TAG, "URL ALERTAS: " + url);
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept", "application/json; charset=UTF-8");
			httpGet.addHeader("Content-Type", "application/json");
			httpGet.addHeader("browser", BROWSER);
			httpGet.addHeader("User-Agent", USER_AGENT);
			httpGet.addHeader("uid", uid);
			httpGet.addHeader("lang", AppHelper.getLang());
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			checkStatusCode(statusCode);
			if (statusCode == 200) {
				String strResponse = responseToString(response);
				Log.i(AlertasActivity.TAG, strResponse);

				JSONArray array = new JSONArray(strResponse);
				// Only the first element is used, even though the server answers with an array;
				// any further elements are ignored.
				JSONObject j = (JSONObject) array.get(0);
				a = new Alerta(j);
			}
		} catch (UnknownHostException e) {
			throw new UnknownHostException(e.getMessage());
		} catch (Exception e) {
			mostrarDebug("EXCEPTION " + e.getMessage());
			e.printStackTrace();
		}

		return a;
	}
	
	/**
	 * Servico que consulta o web service do Velotrack
	 */
	public JSONObject saveAlertDeactivation(String uid, long idCustomer, AlertDeactivation alertDeactivation) {
		// Result map for the UI, with "erro" and "msg" keys. If an exception occurs before either
		// branch runs, it is returned with no keys at all, so callers must handle a missing "erro"
		// key.
		JSONObject j = new JSONObject();
		
		try {
			String json = alertDeactivation.getJson().toString();
			Log.d(AlertaSilenciarActivity.TAG, json);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			// Unlike most calls, this one never passes the status to checkStatusCode, so a 401
			// here does not end the session.
			String url = String.format(URL_ALERT_DEACTIVATION, HOST, idCustomer);
			HttpPost httpPost = new HttpPost(url);
			StringEntity se = new StringEntity(json);
			httpPost.setEntity(se);
			httpPost.addHeader("Accept", "application/json");
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("browser", BROWSER);
			httpPost.addHeader("User-Agent", USER_AGENT);
			httpPost.addHeader("uid", uid);
			httpPost.addHeader("lang", AppHelper.getLang());
			HttpResponse response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			Log.d(AlertaSilenciarActivity.TAG, "RESULT: " + Integer.toString(statusCode));
			// Any 200 counts as success, and the body is never read. The user-facing message text
			// is fixed here rather than taken from the server.
			if (statusCode == 200) {	
				j.put("erro", false);
				j.put("msg", "O alerta foi silenciado com sucesso.");
			}else{
				j.put("erro", true);
				j.put("msg", "Falha ao silenciar o alerta.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return j;
	}
	
	/**
	 * Servico que consulta o web service do Velotrack
	 *
	 * @throws UnknownHostException
	 */
	public List<AlertMotive> alertMotives(String uid, long idUser, long idCustomer)
			throws NetworkOnMainThreadException, UnknownHostException {
		// Loads the customer's list of reasons for silencing alerts. Each array element becomes an
		// AlertMotive.
		List<AlertMotive> list = new ArrayList<AlertMotive>();

		try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			String url = String.format(URL_ALERT_MOTIVES, HOST, idCustomer);
			url += "?&scenario=mobile";
			Log.d(AlertasActivity.TAG, "URL MOTIVOS DO ALERTA: " + url);
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept", "application/json; charset=UTF-8");
			httpGet.addHeader("Content-Type", "application/json");
			httpGet.addHeader("browser", BROWSER);
			httpGet.addHeader("User-Agent", USER_AGENT);
			httpGet.addHeader("uid", uid);
			httpGet.addHeader("lang", AppHelper.getLang());
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			checkStatusCode(statusCode);
			if (statusCode == 200) {
				String strResponse = responseToString(response);
				Log.i(AlertaSilenciarActivity.TAG, strResponse);
				JSONArray array = new JSONArray(strResponse);
				for (int i = 0; i < array.length(); i++) {
					JSONObject j = array.getJSONObject(i);
					AlertMotive a = new AlertMotive(j);
					list.add(a);
				}
			}
		} catch (UnknownHostException e) {
			throw new UnknownHostException(e.getMessage());
		} catch (Exception e) {
			mostrarDebug("EXCEPTION " + e.getMessage());
			e.printStackTrace();
		}

		return list;
	}
	
	/**
	 * Marks one alert as read by sending idalert and iduser with PUT. The status is read but not
	 * acted on, and every exception other than UnknownHostException is only written to the debug
	 * log.
	 */
	public void marcaAlertaComoLido(Long idAlert, Long idUser, Long idCustomer, String uid)
			throws NetworkOnMainThreadException, UnknownHostException {
		
		try {
			JSONObject j = new JSONObject();
			j.put("idalert", idAlert);
			j.put("iduser", idUser);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			String url = String.format(this.URL_SET_ALERT_AS_READED, HOST, idCustomer, idAlert);
			HttpPut httpPut = new HttpPut(url);
			StringEntity se = new StringEntity(j.toString());
			httpPut.setEntity(se);
			httpPut.addHeader("Accept", "application/json");
			httpPut.addHeader("Content-Type", "application/json");
			httpPut.addHeader("browser", BROWSER);
			httpPut.addHeader("User-Agent", USER_AGENT);
			httpPut.addHeader("uid", uid);
			HttpResponse response = httpClient.execute(httpPut);
			int statusCode = response.getStatusLine().getStatusCode();
			String strResponse = responseToString(response);
			// The response is logged for inspection only; nothing is returned to the caller.
			Log.d("WebServiceVelotrack", "Response to Set Alert as Readead: " + strResponse);
			
		} catch (UnknownHostException e) {
			throw new UnknownHostException(e.getMessage());
		} catch (Exception e) {
			Log.d("WebServiceVelotrack", "EXCEPTION " + e.getMessage());
		}
	}

	/**
	 * Obtem dados do veículo e atualiza o cache
	 *
	 */
	public boolean info(String uid, long idCustomer, long idUser, Veiculo v)
			throws NetworkOnMainThreadException {
		// Refreshes the given vehicle in place. It returns true only after a 200 body has been
		// merged into v and v has been cached again.
		boolean retorno = false;

		try {
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			// URL_INFO fills its first slot with idCustomer and its second with idUser. Customer 7
			// and user 12 give HOST + "/mobile/7/device/12".
			String url = String.format(URL_INFO, HOST, idCustomer, idUser);
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept", "application/json; charset=UTF-8");
			httpGet.addHeader("Content-Type", "application/json");
			httpGet.addHeader("browser", BROWSER);
			httpGet.addHeader("User-Agent", USER_AGENT);
			httpGet.addHeader("uid", uid);
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			checkStatusCode(statusCode);
			if (statusCode == 200) {
				String strResponse = responseToString(response);
				Log.i("velotrack", strResponse);
				JSONObject j = new JSONObject(strResponse);
				// v.update mutates the caller's object, so the caller sees the new data even
				// without reading the return value. The same object is then put into SessionCache.
				v.update(j);
				SessionCache.getInstance().putVeiculo(v);
				retorno = true;
			} else {
				String strResponse = responseToString(response);
				Log.i("velotrack", strResponse);
			}
		} catch (Exception e) {
			mostrarDebug("EXCEPTION " + e.getMessage());
			e.printStackTrace();
		}

		return retorno;
	}

    /**
     * Obtem dados online do veiculo
     */
    public boolean deviceInfo(String uid, long idCustomer, long idUser, long idDevice, Veiculo v)
            throws NetworkOnMainThreadException {
        // Fetches live data for the vehicle's current transaction and merges every returned
        // element into v.
        boolean retorno = false;

        try {
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            String url = "%s/mobile/%s/transaction/%s";
            // The transaction id appears both in the path and in the query. For user 12 and
            // transaction 99 the request goes to HOST +
            // "/mobile/12/transaction/99?idtransaction=99".
            url = String.format(url, HOST, idUser,
                    v.getIdTransaction());
            String urlParams = "?idtransaction="
                    + v.getIdTransaction();
            HttpGet httpGet = new HttpGet(url + urlParams);
            httpGet.addHeader("Accept", "application/json; charset=UTF-8");
            httpGet.addHeader("Content-Type", "application/json");
            httpGet.addHeader("browser", BROWSER);
            httpGet.addHeader("User-Agent", USER_AGENT);
            httpGet.addHeader("uid", uid);
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            checkStatusCode(statusCode);
            if (statusCode == 200) {
                String strResponse = responseToString(response);
                Log.i("velotrack", strResponse);
                JSONArray array = new JSONArray(strResponse);
                for (int i = 0; i < array.length(); i++) {
                    // getString returns the element's JSON text, so each element is parsed again
                    // into an object. This works both for embedded objects and for objects the
                    // server sends encoded as strings.
                    JSONObject j = new JSONObject(array.getString(i));
                    v.update(j);
                    SessionCache.getInstance().putVeiculo(v);
                }
                // True after any 200 whose body is a JSON array, including an empty one where v
                // was not touched.
                retorno = true;
            } else {
                String strResponse = responseToString(response);
                Log.i("velotrack", strResponse);
            }
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
        }

        return retorno;
    }


	/**
	 * Obtem dados do veículo e atualiza o cache
	 *
	 */
	public boolean smc(String uid, long idUser, long idDevice, int digitos,
			Veiculo v) throws NetworkOnMainThreadException {
		// True only after a 200. digitos becomes the last path segment: user 12, device 5 and 10
		// digits give HOST + "/mobile/12/device/5/smc/10".
		boolean retorno = false;

		try {
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			String url = String.format(URL_SMC, HOST, idUser, idDevice, digitos);
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept", "application/json; charset=UTF-8");
			httpGet.addHeader("Content-Type", "application/json");
			httpGet.addHeader("browser", BROWSER);
			httpGet.addHeader("User-Agent", USER_AGENT);
			httpGet.addHeader("uid", uid);
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			checkStatusCode(statusCode);
			if (statusCode == 200) {
				String strResponse = responseToString(response);
				Log.i("velotrack", strResponse);
				JSONArray j = new JSONArray(strResponse);
				// The array is wrapped under the "smc" key so Veiculo.update always receives an
				// object. The sibling calls differ only in their template and in this key.
				JSONObject temp = new JSONObject();
				temp.put("smc", j);
				v.update(temp);
				SessionCache.getInstance().putVeiculo(v);
				retorno = true;
			}
		} catch (Exception e) {
			mostrarDebug("EXCEPTION " + e.getMessage());
			e.printStackTrace();
		}

		return retorno;
	}

	/**
	 * Obtem dados do veículo e atualiza o cache
	 *
	 */
	public boolean battery(String uid, long idUser, long idDevice, int digitos,
			Veiculo v) throws NetworkOnMainThreadException {
		// Same flow as smc with URL_BATTERY; the array is handed to v.update under the "battery"
		// key, and v is cached again.
		boolean retorno = false;

		try {
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			String url = String.format(URL_BATTERY, HOST, idUser, idDevice,
					digitos);
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept", "application/json; charset=UTF-8");
			httpGet.addHeader("Content-Type", "application/json");
			httpGet.addHeader("browser", BROWSER);
			httpGet.addHeader("User-Agent", USER_AGENT);
			httpGet.addHeader("uid", uid);
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			checkStatusCode(statusCode);
			if (statusCode == 200) {
				String strResponse = responseToString(response);
				Log.i("velotrack", strResponse);
				JSONArray j = new JSONArray(strResponse);
				JSONObject temp = new JSONObject();
				temp.put("battery", j);
				v.update(temp);
				SessionCache.getInstance().putVeiculo(v);
				retorno = true;
			}
		} catch (Exception e) {
			mostrarDebug("EXCEPTION " + e.getMessage());
			e.printStackTrace();
		}

		return retorno;
	}

	/**
	 * Obtem dados do veículo e atualiza o cache
	 *
	 */
	public boolean digital(String uid, long idUser, long idDevice, int digitos,
			Veiculo v) throws NetworkOnMainThreadException {
		// Same flow as smc with URL_DIGITAL; the array reaches v.update under the "digital" key.
		boolean retorno = false;

		try {
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			String url = String.format(URL_DIGITAL, HOST, idUser, idDevice,
					digitos);
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept", "application/json; charset=UTF-8");
			httpGet.addHeader("Content-Type", "application/json");
			httpGet.addHeader("browser", BROWSER);
			httpGet.addHeader("User-Agent", USER_AGENT);
			httpGet.addHeader("uid", uid);
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			checkStatusCode(statusCode);
			if (statusCode == 200) {
				String strResponse = responseToString(response);
				Log.i("velotrack", strResponse);
				JSONArray j = new JSONArray(strResponse);
				JSONObject temp = new JSONObject();
				temp.put("digital", j);
				v.update(temp);
				SessionCache.getInstance().putVeiculo(v);
				retorno = true;
			}
		} catch (Exception e) {
			mostrarDebug("EXCEPTION " + e.getMessage());
			e.printStackTrace();
		}

		return retorno;
	}

	/**
	 * Obtem dados do veículo e atualiza o cache
	 *
	 */
	public boolean analog(String uid, long idUser, long idDevice, int digitos,
			Veiculo v) throws NetworkOnMainThreadException {
		// Same flow as smc with URL_ANALOG; the array reaches v.update under the "analog" key.
		boolean retorno = false;

		try {
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			String url = String.format(URL_ANALOG, HOST, idUser, idDevice,
					digitos);
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept", "application/json; charset=UTF-8");
			httpGet.addHeader("Content-Type", "application/json");
			httpGet.addHeader("browser", BROWSER);
			httpGet.addHeader("User-Agent", USER_AGENT);
			httpGet.addHeader("uid", uid);
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			checkStatusCode(statusCode);
			if (statusCode == 200) {
				String strResponse = responseToString(response);
				Log.i("velotrack", strResponse);
				JSONArray j = new JSONArray(strResponse);
				JSONObject temp = new JSONObject();
				temp.put("analog", j);
				v.update(temp);
				SessionCache.getInstance().putVeiculo(v);
				retorno = true;
			}
		} catch (Exception e) {
			mostrarDebug("EXCEPTION " + e.getMessage());
			e.printStackTrace();
		}

		return retorno;
	}

	/**
	 * Obtem dados do veículo e atualiza o cache
	 *
	 */
	public boolean smpt(String uid, long idUser, long idDevice, int digitos,
			Veiculo v) throws NetworkOnMainThreadException {
		// Same flow as smc with URL_SMPT; the array reaches v.update under the "smpt" key.
		boolean retorno = false;

		try {
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			String url = String.format(URL_SMPT, HOST, idUser, idDevice,
					digitos);
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept", "application/json; charset=UTF-8");
			httpGet.addHeader("Content-Type", "application/json");
			httpGet.addHeader("browser", BROWSER);
			httpGet.addHeader("User-Agent", USER_AGENT);
			httpGet.addHeader("uid", uid);
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			checkStatusCode(statusCode);
			if (statusCode == 200) {
				String strResponse = responseToString(response);
				Log.i("velotrack", strResponse);
				JSONArray j = new JSONArray(strResponse);
				JSONObject temp = new JSONObject();
				temp.put("smpt", j);
				v.update(temp);
				SessionCache.getInstance().putVeiculo(v);
				retorno = true;
			}
		} catch (Exception e) {
			mostrarDebug("EXCEPTION " + e.getMessage());
			e.printStackTrace();
		}

		return retorno;
	}

	/**
	 * Obtem dados do veículo e atualiza o cache
	 *
	 */
	public boolean temperature(String uid, long idUser, long idDevice, int digitos,
			Veiculo v) throws NetworkOnMainThreadException {
		// Same flow as smc with URL_TEMPERATURE; the array reaches v.update under the
		// "temperature" key.
		boolean retorno = false;

		try {
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			String url = String.format(URL_TEMPERATURE, HOST, idUser, idDevice,
					digitos);
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept", "application/json; charset=UTF-8");
			httpGet.addHeader("Content-Type", "application/json");
			httpGet.addHeader("browser", BROWSER);
			httpGet.addHeader("User-Agent", USER_AGENT);
			httpGet.addHeader("uid", uid);
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			checkStatusCode(statusCode);
			if (statusCode == 200) {
				String strResponse = responseToString(response);
				Log.i("velotrack", strResponse);
				JSONArray j = new JSONArray(strResponse);
				JSONObject temp = new JSONObject();
				temp.put("temperature", j);
				v.update(temp);
				SessionCache.getInstance().putVeiculo(v);
				retorno = true;
			}
		} catch (Exception e) {
			mostrarDebug("EXCEPTION " + e.getMessage());
			e.printStackTrace();
		}

		return retorno;
	}

	public List<Comando> obterComandos(String uid, long idCustomer,
			long idDevice) throws NetworkOnMainThreadException {
        // Commands available for the device's model. It is returned empty on any status other than
        // 200, and partly filled if a later entry fails to parse.
        List<Comando> list = new ArrayList<Comando>();
		try {
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			String url = String
					.format(URL_COMANDOS, HOST, idCustomer, idDevice);

			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept", "application/json; charset=UTF-8");
			httpGet.addHeader("Content-Type", "application/json");
			httpGet.addHeader("browser", BROWSER);
			httpGet.addHeader("User-Agent", USER_AGENT);
			httpGet.addHeader("uid", uid);
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			checkStatusCode(statusCode);
			if (statusCode == 200) {
				String strResponse = responseToString(response);
				JSONObject json = new JSONObject(strResponse);
				// The commands come as an object keyed by id inside "results", not as an array.
				// The keys themselves are discarded, and the list order follows json.keys().
				json = json.getJSONObject("results");
				Iterator<?> iter = json.keys();

				while (iter.hasNext()) {
					JSONObject j = json.getJSONObject((String) iter.next());
					Comando c = new Comando(j);
					list.add(c);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Sends a panic request for one device. It returns an "erro" and "msg" map whose message text
	 * is fixed here.
	 */
	public JSONObject ativarPanico(String uid, long idCustomer, long idDevice)
			throws NetworkOnMainThreadException {
		JSONObject j = new JSONObject();
		JSONObject pj = new JSONObject();
		
		try {
			// The body is always an empty JSON object, "{}". The server receives everything it
			// needs through the path and the uid header.
			String json = pj.toString();
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			String url = String.format(URL_ATIVAR_PANICO, HOST, idCustomer, idDevice);
			HttpPost httpPost = new HttpPost(url);
			StringEntity se = new StringEntity(json);
			httpPost.setEntity(se);
			httpPost.addHeader("Accept", "application/json");
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("browser", BROWSER);
			httpPost.addHeader("User-Agent", USER_AGENT);
			httpPost.addHeader("uid", uid);
			HttpResponse response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			// The connection manager is shut down right after the status is read; the body is
			// never read.
			httpClient.getConnectionManager().shutdown();
			
			if (statusCode == 200) {
				j.put("erro", false);
				j.put("msg", "Panico ativado com sucesso.");
			}else{
				j.put("erro", true);
				j.put("msg", "Não foi possível ativar o panico no momento, tente novamente.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure produces the same error message as a non-200 status. If even that put
			// fails, the inner catch leaves j with whatever keys it already had.
			try {
				j.put("erro", true);
				j.put("msg", "Não foi possível ativar o panico no momento, tente novamente.");
			} catch (JSONException e1) {
			}
		}
		
		return j;
	}

	/**
	 * Sends a device command. The body carries the command text together with the device,
	 * model-command and user ids.
	 */
	public JSONObject executarComando(long iduser, String uid, long idCustomer, long idDevice,
			String command, long idModelCommand) throws NetworkOnMainThreadException {
		JSONObject j = new JSONObject();
		
		try {
			JSONObject pj = new JSONObject();
			pj.put("command", command);
			pj.put("iddevice", idDevice);
			pj.put("idmodelcommand", idModelCommand);
			pj.put("iduser", iduser);
			String json = pj.toString();
			
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			String url = String.format(URL_ENVIAR_COMANDO, HOST, idCustomer, idDevice);
			HttpPost httpPost = new HttpPost(url);
			StringEntity se = new StringEntity(json);
			httpPost.setEntity(se);
			httpPost.addHeader("Accept", "application/json");
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("browser", BROWSER);
			httpPost.addHeader("User-Agent", USER_AGENT);
			httpPost.addHeader("uid", uid);
			HttpResponse response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			// As in ativarPanico, the client is shut down without reading the response body; only
			// the status decides the message.
			httpClient.getConnectionManager().shutdown();
			
			if (statusCode == 200) {
				j.put("erro", false);
				j.put("msg", "Comando enviado com sucesso.");
			}else{
				j.put("erro", true);
				j.put("msg", "Não foi possível o comando no momento, tente novamente.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				j.put("erro", true);
				j.put("msg", "Não foi possível o comando no momento, tente novamente.");
			} catch (JSONException e1) {
			}
		}
		
		return j;
	}

	/**
	 * Registers a push token under the app path segment, with type "A".
	 */
	public void registraSNS(String token, String iduser, String uid, String app)
			throws NetworkOnMainThreadException, UnknownHostException
	{
		try {
			JSONObject j = new JSONObject();
			j.put("desc_token", token);
			j.put("iduser", iduser);
			j.put("type", "A");
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			String url = String.format(URL_REGISTER_SNS, HOST, app);
			HttpPost httpPost = new HttpPost(url);
			StringEntity se = new StringEntity(j.toString());
			httpPost.setEntity(se);
			httpPost.addHeader("Accept", "application/json");
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("browser", BROWSER);
			httpPost.addHeader("User-Agent", USER_AGENT);
			httpPost.addHeader("uid", uid);
			HttpResponse resp = httpClient.execute(httpPost);
            // The status and body are read and discarded; the caller learns nothing about the
            // outcome.
            resp.getStatusLine().getStatusCode();
            responseToString(resp);
        } catch (UnknownHostException e) {
            // Only UnknownHostException is passed on; JSON and I/O errors are dropped. A
            // RuntimeException from responseToString, which wraps a read failure, is not caught
            // here and reaches the caller.
            throw new UnknownHostException(e.getMessage());
        } catch (JSONException e) {
        } catch (IOException e) {
        }
    }

    public RecoverPasswordResponse recoverPassword(String host, String uid, String key) throws NetworkOnMainThreadException, UnknownHostException {
        JSONObject json = new JSONObject();
        // Default result built from an empty JSON object. It is returned unchanged unless a 200
        // body parses.
        RecoverPasswordResponse response = new RecoverPasswordResponse(json);

        try {
            // A local params object that shadows the shared field, with the same two timeouts.
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

            HttpClient httpClient = new DefaultHttpClient(httpParams);
            // Plain concatenation with no separators or encoding: host "H/", uid "u" and key "k"
            // give "H/uk". Callers must supply any slashes themselves.
            String url = host + uid + key;
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Goes through getInstance, which returns this same object once it exists, so the
            // session handling is the same as in other calls.
            getInstance(getContext()).checkStatusCode(statusCode);

            if (statusCode == 200) {
                String strResponse = responseToString(httpResponse);
                Log.i(AlertasActivity.TAG, strResponse);
                json = new JSONObject(strResponse);
                response = new RecoverPasswordResponse(json);
            }
        } catch (UnknownHostException e) {
            // Although the method declares UnknownHostException, it is only printed here, and the
            // default response is returned.
            e.printStackTrace();
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Asks the server to start password recovery. The url argument is a query prefix that the
     * encoded email is appended to.
     */
    public boolean sendRecoverPassword(String url, String email) {
        boolean success = false;
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

            HttpClient httpClient = new DefaultHttpClient(httpParams);
            // The email is URL-encoded as UTF-8. With the prefix "email=", the address "a b@x"
            // becomes HOST + "/password-recovery?email=a+b%40x".
            String finalUrl = HOST + "/password-recovery?" + url + URLEncoder.encode(email, "UTF-8");
            HttpGet httpGet = new HttpGet(finalUrl);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            getInstance(getContext()).checkStatusCode(statusCode);
            if (statusCode == 200) {
                String strResponse = responseToString(httpResponse);
                Log.i(AlertasActivity.TAG, strResponse);
                JSONObject jsonObject = new JSONObject(strResponse);
                // A 200 alone is not enough; the body's "success" flag decides the result, and a
                // missing flag throws and leaves false.
                success = jsonObject.getBoolean("success");
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
        }

        return success;
    }

    public List<MenuItem> getMenuActions(long idCustomer, String uid)
            throws NetworkOnMainThreadException, UnknownHostException {
        // Menu buttons configured for the customer, read from the "results" array of the response
        // object.
        List<MenuItem> menuItems = new ArrayList<MenuItem>();

        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

            HttpClient httpClient = new DefaultHttpClient(httpParams);
            String finalUrl = HOST + "/customer/" + idCustomer + "/buttons";
            HttpGet httpGet = new HttpGet(finalUrl);
            httpGet.addHeader("Accept", "application/json; charset=UTF-8");
            httpGet.addHeader("Content-Type", "application/json");
            httpGet.addHeader("browser", BROWSER);
            httpGet.addHeader("User-Agent", USER_AGENT);
            httpGet.addHeader("uid", uid);

            HttpResponse httpResponse = httpClient.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            checkStatusCode(statusCode);

            if (statusCode == 200) {
                String strResponse = responseToString(httpResponse);
                Log.i("velotrack", strResponse);
                JSONObject jsonObject = new JSONObject(strResponse);
                JSONArray array = jsonObject.getJSONArray("results");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject j = array.getJSONObject(i);
                    MenuItem menuItem = new MenuItem(j);
                    menuItems.add(menuItem);
                }
            }
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
        }

        return menuItems;
    }

    public List<PointInterest> getPointsOfInterest(long idCustomer, String uid)
            throws NetworkOnMainThreadException, UnknownHostException {
        // Customer points of interest, read from the "results" array. It is returned empty on any
        // status other than 200.
        List<PointInterest> pointsOfInterest = new ArrayList<PointInterest>();

        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

            HttpClient httpClient = new DefaultHttpClient(httpParams);
            String finalUrl = HOST + "/customer/" + idCustomer + "/interest-points";
            HttpGet httpGet = new HttpGet(finalUrl);
            httpGet.addHeader("Accept", "application/json; charset=UTF-8");
            httpGet.addHeader("Content-Type", "application/json");
            httpGet.addHeader("browser", BROWSER);
            httpGet.addHeader("User-Agent", USER_AGENT);
            httpGet.addHeader("uid", uid);

            HttpResponse httpResponse = httpClient.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            checkStatusCode(statusCode);

            if (statusCode == 200) {
                String strResponse = responseToString(httpResponse);
                Log.i("velotrack", strResponse);
                JSONObject jsonObject = new JSONObject(strResponse);
                JSONArray array = jsonObject.getJSONArray("results");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject j = array.getJSONObject(i);
                    PointInterest pointInterest = new PointInterest(j);
                    pointsOfInterest.add(pointInterest);
                }
            }
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
        }

        return pointsOfInterest;
    }

    public Splash getSplash()
            throws NetworkOnMainThreadException, UnknownHostException {

        // Default splash built from an empty object. It is returned when the status is not 200 or
        // parsing fails.
        Splash splashData = new Splash(new JSONObject());

        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

            HttpClient httpClient = new DefaultHttpClient(httpParams);
            // The path is keyed by the app's package name, and no uid header is sent, so this
            // works before login.
            String finalUrl = HOST + "/mobile/" + getContext().getPackageName() + "/splash";
            HttpGet httpGet = new HttpGet(finalUrl);
            httpGet.addHeader("Accept", "application/json; charset=UTF-8");
            httpGet.addHeader("Content-Type", "application/json");
            httpGet.addHeader("browser", BROWSER);
            httpGet.addHeader("User-Agent", USER_AGENT);

            HttpResponse httpResponse = httpClient.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            checkStatusCode(statusCode);

            if (statusCode == 200) {
                String strResponse = responseToString(httpResponse);
                Log.i("velotrack", strResponse);
                JSONObject json = new JSONObject(strResponse);
                splashData = new Splash(json);
            }
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
        }

        return splashData;
    }

    /**
     * Creates a point at the tapped location. It returns true only when the server answers 200.
     */
    public boolean addPointOfInterest(long idCustomer, String uid, String interestPointName, LatLng tappedPoint)
            throws NetworkOnMainThreadException, UnknownHostException {

        boolean success = false;

        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

            HttpClient httpClient = new DefaultHttpClient(httpParams);
            String finalUrl = HOST + "/customer/" + idCustomer + "/interest-points";
            HttpPost httpPost = new HttpPost(finalUrl);
            httpPost.addHeader("Accept", "application/json; charset=UTF-8");
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.addHeader("browser", BROWSER);
            httpPost.addHeader("User-Agent", USER_AGENT);
            httpPost.addHeader("uid", uid);

            JSONObject json = new JSONObject();
            json.put("interest_point", interestPointName);
            // New points get fixed defaults: a radius of 100, speed 0, and every alert flag false.
            // Latitude and longitude are sent as numbers.
            json.put("radius", 100);
            json.put("latitude", tappedPoint.latitude);
            json.put("longitude", tappedPoint.longitude);
            json.put("deleted", false);
            json.put("speed", 0);
            json.put("alert_in", false);
            json.put("alert_out", false);
            json.put("alert_speed", false);
            json.put("alert_email", false);
            json.put("alert_sms", false);
            json.put("alert_whatsapp", false);

            httpPost.setEntity(new StringEntity(json.toString()));

            HttpResponse httpResponse = httpClient.execute(httpPost);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            checkStatusCode(statusCode);
            success = (statusCode == 200);

        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
            // Any failure other than UnknownHostException returns false at once, so a caller never
            // sees a half-finished result.
            return false;
        }

        return success;
    }

    /**
     * Sends the full point with PUT. It returns true only on a 200.
     */
    public boolean editPointOfInterest(long idCustomer, String uid, PointInterest interestPoint)
            throws NetworkOnMainThreadException, UnknownHostException {

        boolean success = false;

        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

            HttpClient httpClient = new DefaultHttpClient(httpParams);
            String finalUrl = HOST + "/customer/" + idCustomer + "/interest-points/" + interestPoint.id;
            HttpPut httpPut = new HttpPut(finalUrl);
            httpPut.addHeader("Accept", "application/json; charset=UTF-8");
            httpPut.addHeader("Content-Type", "application/json");
            httpPut.addHeader("browser", BROWSER);
            httpPut.addHeader("User-Agent", USER_AGENT);
            httpPut.addHeader("uid", uid);

            JSONObject json = new JSONObject();
            json.put("interest_point", interestPoint.name);
            json.put("radius", interestPoint.radius);
            json.put("deleted", interestPoint.deleted);
            // Coordinates are sent as strings here, while addPointOfInterest sends them as
            // numbers.
            json.put("latitude", String.valueOf(interestPoint.latitude));
            json.put("longitude", String.valueOf(interestPoint.longitude));
            json.put("speed", interestPoint.speed);
            json.put("alert_in", interestPoint.alertIn);
            json.put("alert_out", interestPoint.alertOut);
            json.put("alert_speed", interestPoint.alertSpeed);
            // The literal text "null" in a contact field is sent as an empty string, so the server
            // never stores the word "null".
            json.put("alert_email", "null".equals(interestPoint.alertEmail) ? "" : interestPoint.alertEmail);
            json.put("alert_sms", "null".equals(interestPoint.alertSms) ? "" : interestPoint.alertSms);
            json.put("alert_whatsapp", "null".equals(interestPoint.alertWhatsapp) ? "" : interestPoint.alertWhatsapp);

            httpPut.setEntity(new StringEntity(json.toString()));

            HttpResponse httpResponse = httpClient.execute(httpPut);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            checkStatusCode(statusCode);
            success = (statusCode == 200);

        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
            return false;
        }

        return success;
    }

    /**
     * Deletes the point by its id. It returns true only when the server answers 200.
     */
    public boolean deletePointOfInterest(long idCustomer, String uid, PointInterest interestPoint)
            throws NetworkOnMainThreadException, UnknownHostException {

        boolean success = false;

        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

            HttpClient httpClient = new DefaultHttpClient(httpParams);
            String finalUrl = HOST + "/customer/" + idCustomer + "/interest-points/" + interestPoint.id;
            HttpDelete httpDelete = new HttpDelete(finalUrl);
            httpDelete.addHeader("Accept", "application/json; charset=UTF-8");
            httpDelete.addHeader("Content-Type", "application/json");
            httpDelete.addHeader("browser", BROWSER);
            httpDelete.addHeader("User-Agent", USER_AGENT);
            httpDelete.addHeader("uid", uid);

            HttpResponse httpResponse = httpClient.execute(httpDelete);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            checkStatusCode(statusCode);
            success = (statusCode == 200);

        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
            return false;
        }

        return success;
    }

    public List<CompanyContacts> getCompanyContacts(long idUser, String uid)
            throws NetworkOnMainThreadException, UnknownHostException {
        // Seller phone contacts. The result is null for any status other than 200 or any caught
        // failure, and an empty list only when the server returns an empty array.
        List<CompanyContacts> companyContacts = new ArrayList<CompanyContacts>();

        try {

            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

            HttpClient httpClient = new DefaultHttpClient(httpParams);
            String finalUrl = HOST + "/mobile/" + idUser + "/seller-phones";
            HttpGet httpGet = new HttpGet(finalUrl);
            httpGet.addHeader("Accept", "application/json; charset=UTF-8");
            httpGet.addHeader("Content-Type", "application/json");
            httpGet.addHeader("browser", BROWSER);
            httpGet.addHeader("User-Agent", USER_AGENT);
            httpGet.addHeader("uid", uid);

            HttpResponse httpResponse = httpClient.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            checkStatusCode(statusCode);

            if (statusCode == 200) {
                String strResponse = responseToString(httpResponse);
                Log.i("velotrack", strResponse);
                JSONArray jsonArray = new JSONArray(strResponse);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    CompanyContacts contacts = new CompanyContacts(json);
                    companyContacts.add(contacts);
                }
            } else {
                return null;
            }
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        return companyContacts;
    }

    public List<Trip> getTrips(long idUser, long idDevice, Date selectedDate, String uid)
            throws NetworkOnMainThreadException, UnknownHostException {

        // Trips of one device on the selected day. The result is null for any status other than
        // 200 or any failure except UnknownHostException.
        List<Trip> trips = new ArrayList<Trip>();

        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

            HttpClient httpClient = new DefaultHttpClient(httpParams);

            // Start and end are formatted from the same Date as dd/MM/yyyy, so the query covers
            // exactly one calendar day.
            String startDate = DateFormat.format("dd/MM/yyyy", selectedDate).toString();
            String endDate = DateFormat.format("dd/MM/yyyy", selectedDate).toString();

            String finalUrl = String.format(URL_TRIP, HOST, idUser);
            String paramsUrl = "?iddevice=" + idDevice + "&start_date=" + startDate + "&end_date=" + endDate;

            finalUrl += paramsUrl;

            HttpGet httpGet = new HttpGet(finalUrl);
            httpGet.addHeader("Accept", "application/json; charset=UTF-8");
            httpGet.addHeader("Content-Type", "application/json");
            httpGet.addHeader("browser", BROWSER);
            httpGet.addHeader("User-Agent", USER_AGENT);
            httpGet.addHeader("uid", uid);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            checkStatusCode(statusCode);

            if (statusCode == 200) {
                String strResponse = responseToString(httpResponse);
                Log.i("velotrack", strResponse);
                JSONObject jsonObject = new JSONObject(strResponse);
                JSONArray jsonArray = jsonObject.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    Trip trip = new Trip(json);
                    trips.add(trip);
                }
            } else {
                return null;
            }
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        return trips;
    }

    public List<Place> getTripCoordinate(long idUser, long idTrip, String uid)
            throws NetworkOnMainThreadException, UnknownHostException {
        // Places along one trip, read from "results". The result is null for any status other than
        // 200 and for failures other than UnknownHostException.
        List<Place> places = new ArrayList<Place>();

        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

            HttpClient httpClient = new DefaultHttpClient(httpParams);
            String finalUrl = String.format(URL_TRIP_COORDINATE, HOST, idUser, idTrip);
            HttpGet httpGet = new HttpGet(finalUrl);
            httpGet.addHeader("Accept", "application/json; charset=UTF-8");
            httpGet.addHeader("Content-Type", "application/json");
            httpGet.addHeader("browser", BROWSER);
            httpGet.addHeader("User-Agent", USER_AGENT);
            httpGet.addHeader("uid", uid);

            HttpResponse httpResponse = httpClient.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            checkStatusCode(statusCode);

            if (statusCode == 200) {
                String strResponse = responseToString(httpResponse);
                Log.i("velotrack", strResponse);
                JSONObject jsonObject = new JSONObject(strResponse);
                JSONArray jsonArray = jsonObject.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    Place place = new Place(json);
                    places.add(place);
                }
            } else {
                return null;
            }
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception e) {
            mostrarDebug("EXCEPTION " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        return places;
    }

    /**
     * Registers a push token of type "android" together with the package name. The status and body
     * are only logged, and any exception is printed and dropped.
     */
    public void registraToken(String token, String iduser, String uid)
            throws NetworkOnMainThreadException, UnknownHostException {
        try {
            JSONObject j = new JSONObject();
            j.put("token", token);
            j.put("iduser", iduser);
            j.put("type", "android");
            j.put("bundle_id", getContext().getPackageName());
            Log.d("registraToken", "token registrado = " + this.getContext().getPackageName());
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            String url = String.format(URL_REGISTER_TOKEN, HOST, iduser);
            HttpPost httpPost = new HttpPost(url);
            StringEntity se = new StringEntity(j.toString());
            httpPost.setEntity(se);
            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.addHeader("browser", BROWSER);
            httpPost.addHeader("User-Agent", USER_AGENT);
            httpPost.addHeader("uid", uid);
            HttpResponse resp = httpClient.execute(httpPost);
            // The status is read but never checked; the body is logged whatever it says.
            int statusCode = resp.getStatusLine().getStatusCode();
            String strResponse = responseToString(resp);
            Log.d("WebServiceVelotrack", "Response to Register Token: " + strResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a push token. The body is read and logged only on a status other than 200, and
     * nothing is returned.
     */
    public void unregisterToken(String token, String iduser, String uid)
            throws NetworkOnMainThreadException, UnknownHostException {
        try {
            JSONObject j = new JSONObject();
            j.put("token", token);
            j.put("iduser", iduser);
            j.put("type", "android");

            HttpClient httpClient = new DefaultHttpClient(httpParams);
            String url = String.format(URL_UNREGISTER_TOKEN, HOST, iduser);
            HttpPost httpPost = new HttpPost(url);
            StringEntity se = new StringEntity(j.toString());
            httpPost.setEntity(se);
            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.addHeader("browser", BROWSER);
            httpPost.addHeader("User-Agent", USER_AGENT);
            httpPost.addHeader("uid", uid);
            HttpResponse resp = httpClient.execute(httpPost);
            int statusCode = resp.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                String strResponse = responseToString(resp);
                Log.d("unregisterToken", "Code: " + statusCode + " Message: " + strResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Shared handling for response statuses. Callers run it before their 200 branch, so side
	 * effects happen even though the caller then returns its default value.
	 */
	private void checkStatusCode(int statusCode) {
		Log.i("velotrack", "STATUS CODE: " + statusCode);
		mostrarDebug("STATUS CODE: " + statusCode);

		switch (statusCode) {
		case 401: // UNAUTHORIZED
		case 406: // NOT ACCEPTABLE
		case 408: // REQUEST TIMEOUT
			// Clears the stored session and then opens LoginActivity. FLAG_ACTIVITY_NEW_TASK is
			// required because the stored Context may not be an Activity. CLEAR_TOP with
			// SINGLE_TOP reuses an existing login screen and removes the screens above it.
			VelotrackSession.getInstance(context).sair();
			Intent intent = new Intent(context, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(intent);
			break;
		// A 416 only shows a long toast and keeps the session.
		case 416:
            Toast.makeText(context, "HTTP RETORNOU 416", Toast.LENGTH_LONG)
				.show();
			break;

		default:
			break;
		}
	}

	/**
	 * Reads the entire body into one string, using the platform default charset, one line at a
	 * time.
	 */
	private static String responseToString(HttpResponse response) {
		StringBuilder result = new StringBuilder();
		InputStream is = null;

		try {
			is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));

			String line = null;
			while ((line = reader.readLine()) != null) {
				// A newline is appended after every line, including the last, and CR LF endings
				// become LF. For example, "a\r\nb" comes back as "a\nb\n".
				result.append(line + "\n");
			}

		} catch (IOException e) {
			e.printStackTrace();
			// A read failure becomes an unchecked exception. Callers that catch Exception swallow
			// it; registraSNS passes it on.
			throw new RuntimeException(e);
		} finally {
			try {
				// Closes the entity stream whether reading succeeded or not; a failure while
				// closing is only printed.
				is.close();
			}

			catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result.toString();
	}

    private static void mostrarDebug(String msg) {
    }

    /**
     * Returns the Context given to the first getInstance call, not the one given by the current
     * caller.
     */
    public Context getContext() {
        return context;
    }

    public void stopAll() {


    }
}
