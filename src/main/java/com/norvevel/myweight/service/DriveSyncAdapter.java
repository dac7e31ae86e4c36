/*
 * Sync adapter that keeps local weight records in step with plain-text files in a MyWeight folder
 * on Google Drive. onPerformSync reads the chosen account from shared preferences and gets an
 * OAuth token. syncPesos then builds a Drive client, uploads new records, updates or deletes
 * uploaded ones, purges records flagged Borrar, and imports remote files that have no local
 * record. The UI learns the outcome through the local broadcasts REQUEST_ACCOUNT, AUTH_APP and
 * SYNC_COMPLETE, and the home widgets are refreshed at the end.
 */
package com.norvevel.myweight.service;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.norvevel.myweight.MyWeightWidgetProvider;
import com.norvevel.myweight.R;
import com.norvevel.myweight.model.datacontexts.MyWeightDataContext;
import com.norvevel.myweight.model.entities.PesoEntity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Holds one MyWeightDataContext for its lifetime; every sync step loads and saves records through
 * it.
 */
public class DriveSyncAdapter extends AbstractThreadedSyncAdapter {

	private Context mContext;
	/**
	 * Used both for uploaded record files and in the query that lists them, so only plain-text
	 * files in the folder are imported.
	 */
	private static final String PESO_MIME_TYPE = "text/plain";
	/**
	 * Prefixed to the Drive file scope to form the scope string that GoogleAuthUtil.getToken
	 * expects.
	 */
	private static final String OAUTH_SCOPE_PREFIX = "oauth2:";
	private MyWeightDataContext dataContext;

	public DriveSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
		try {
			dataContext = new MyWeightDataContext(mContext);
		} catch (Exception e) {
		}
	}

	// This gets called when the sync is requested.
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

		// Get the sync account selected, return if we don't have one.
		String authAccount = PreferenceManager.getDefaultSharedPreferences(mContext).getString("authAccount", null);
		// Without a stored account nothing can be synced; the broadcast lets the UI ask the user
		// to pick one.
		if (TextUtils.isEmpty(authAccount)) {
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("REQUEST_ACCOUNT"));
			return;
		}

		// Get the auth token.
		String token = getAccessToken(authAccount);
		// An empty token means authorization failed or is pending (see getAccessToken), so this
		// run stops without touching Drive.
		if (TextUtils.isEmpty(token))
			return;

		syncPesos(authAccount, token);

		// Sent once syncPesos returns so listeners can reload their data.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("SYNC_COMPLETE"));
	}

	/**
	 * Returns the token, or null when any of the caught exceptions occurs.
	 */
	private String getAccessToken(String accountName) {
		String token = null;

		// Get the auth token.
		try {
			token = GoogleAuthUtil.getToken(mContext, accountName, OAUTH_SCOPE_PREFIX + DriveScopes.DRIVE_FILE);

		}
		// If user hasn't authorized this app yet,
		// we need to broadcast the intent
		// contained in the exception to start the
		// authorize activity.
		catch (UserRecoverableAuthException recoverableException) {
			// Carries the exception's own intent under AUTH_APP_INTENT so a receiver can launch
			// the authorization screen.
			Intent authRequestIntent = new Intent("AUTH_APP");
			authRequestIntent.putExtra("AUTH_APP_INTENT", recoverableException.getIntent());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(authRequestIntent);
		} catch (IOException e) {
			// network error
		} catch (GoogleAuthException authEx) {
			Log.e(getClass().getSimpleName(), "Fatal authorization exception", authEx);
		}

		return token;
	}

	/**
	 * Builds a Drive client whose requests all carry the token as a Bearer header; the
	 * drive_root_url preference can replace the default root URL.
	 */
	private Drive getDriveService(String accountName, final String accessToken) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), new HttpRequestInitializer() {
			@Override
			public void initialize(HttpRequest httpRequest) throws IOException {
				httpRequest.setInterceptor(new HttpExecuteInterceptor() {
					@Override
					public void intercept(HttpRequest request) throws IOException {
						// Set in the execute interceptor, so the header is added just before each
						// request is sent, including paged list calls and file downloads.
						request.getHeaders().setAuthorization("Bearer " + accessToken);
					}
				});
			}
		}).setRootUrl(PreferenceManager.getDefaultSharedPreferences(mContext).getString("drive_root_url", Drive.DEFAULT_ROOT_URL)).build();
	}

	/**
	 * Creates the remote file under the MyWeight folder, titled with the record's date, and stores
	 * the new file id back on the record.
	 */
	private void subirNuevoPesoDrive(Drive driveService, PesoEntity peso, String parentId) {
		try {
			File nuevoPeso = new File();
			nuevoPeso.setTitle(SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(peso.Fecha));
			nuevoPeso.setMimeType(PESO_MIME_TYPE);
			nuevoPeso.setParents(Arrays.asList(new ParentReference().setId(parentId)));

			// The body is the three-line text from dameTextoPeso, which the import step parses
			// back.
			File fileNuevoPeso = driveService.files().insert(nuevoPeso, ByteArrayContent.fromString(PESO_MIME_TYPE, PesoEntity.dameTextoPeso(peso))).execute();
			peso.DriveId = fileNuevoPeso.getId();
			// Copying the server's modified time makes LastModified equal to it, so the next
			// sync's newer-than check does not upload the record again.
			peso.LastModified.setTime(fileNuevoPeso.getModifiedDate().getValue());
			peso.setStatus(2);
			dataContext.PesosSet.save();
		} catch (Exception exception) {
		}
	}

	/**
	 * Overwrites the existing file's content and title with the local values, reusing the File
	 * metadata that was just fetched.
	 */
	private void actualizarPesoDrive(Drive driveService, PesoEntity peso, File fileRemoto) {
		try {
			fileRemoto.setTitle(SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(peso.Fecha));
			File file = driveService.files().update(peso.DriveId, fileRemoto, ByteArrayContent.fromString(PESO_MIME_TYPE, PesoEntity.dameTextoPeso(peso))).execute();
			// Matches LastModified to Drive again, so the record counts as in step until it is
			// edited locally.
			peso.LastModified.setTime(file.getModifiedDate().getValue());
			peso.setStatus(2);
			dataContext.PesosSet.save();
		} catch (Exception exception) {
		}
	}

	/**
	 * Order matters: local records are pushed first, flagged records are purged next, and remote
	 * files are imported last, so files just uploaded already have a matching DriveId and are not
	 * imported twice.
	 */
	private void syncPesos(String accountName, String token) {

		Drive driveService = getDriveService(accountName, token);

		try {
			dataContext.PesosSet.fill();
			// Each upload and the import query use this folder id.
			String parentId = createFolder(driveService);

			for (int i = 0; i < dataContext.PesosSet.size(); i++) {
				PesoEntity peso = dataContext.PesosSet.get(i);
				// No DriveId means the record was never uploaded; a record flagged for deletion
				// before upload is left for the purge below.
				if (TextUtils.isEmpty(peso.DriveId)) {
					// El peso no esta en Drive y no es una entidad para
					// borrar...
					if (!peso.Borrar) {
						subirNuevoPesoDrive(driveService, peso, parentId);
					}
				} else {
					// El peso ya ha sido subido.
					File ficheroDelPeso = null;
					try {
						// Fetching the remote file tells whether it still exists and when it last
						// changed.
						ficheroDelPeso = driveService.files().get(peso.DriveId).execute();
					} catch (GoogleJsonResponseException gjre) {
						GoogleJsonError jsonError = gjre.getDetails();
						// Only a not-found error counts as a remote deletion; any other API error
						// skips this record until the next sync.
						if (jsonError.getMessage().contains("File not found")) {
							ficheroDelPeso = null;
						} else {
							continue;
						}
					}

					// The file is gone from Drive, so the record is flagged Borrar and saved,
					// which lets the Borrar=1 purge below drop it in this same run.
					if (ficheroDelPeso == null) {
						peso.Borrar = true;
						peso.setStatus(2);
						dataContext.PesosSet.save(peso);
					} else {
						// El peso esta en Drive, se ha marcado para borrar...
						if (peso.Borrar) {
							// Borramos de Drive.
							driveService.files().delete(peso.DriveId).execute();
						} else {
							// La entidad se ha modificado.
							if (peso.LastModified.getTime() > ficheroDelPeso.getModifiedDate().getValue())
								actualizarPesoDrive(driveService, peso, ficheroDelPeso);
						}
					}

				}
			}

			// El usuario ha marcado para borrar registros ya subidos y ya
			// borrados de Drive
			dataContext.PesosSet.fill("Borrar=1", null, "");
			// The set now holds only records flagged Borrar, whether they were just deleted from
			// Drive, missing remotely, or never uploaded; removeAll and save drop them all.
			dataContext.PesosSet.removeAll();
			dataContext.PesosSet.save();

			// Comprobamos si hay nuevos ficheros remotos.
			Drive.Files.List consulta = driveService.files().list().setQ("mimeType='" + PESO_MIME_TYPE + "' and '" + parentId + "' in parents");
			// Collects every page of the folder listing; the loop ends when Drive returns no next
			// page token.
			List<File> items = new ArrayList<File>();
			do {
				FileList fileList = consulta.execute();
				items.addAll(fileList.getItems());
				consulta.setPageToken(fileList.getNextPageToken());
			} while (!TextUtils.isEmpty(consulta.getPageToken()));
			for (File item : items) {
				// Trashed files are skipped, so they never create local records.
				if (!item.getLabels().getTrashed()) {
					// PesosSet is refilled with the records whose DriveId matches this file, so a
					// size of 0 means the file has no local record.
					dataContext.PesosSet.fill("DriveId = ?", new String[] { item.getId() }, "");
					if (dataContext.PesosSet.size() == 0) {
						// El peso no existe en mi DB, lo añado.
						String contenidoDelFichero = getFileContents(driveService, item.getDownloadUrl());
						// Limit 3 keeps any newlines in the notes within the third element, and
						// empty notes still give an empty third element.
						String[] datosDelPeso = contenidoDelFichero.split("\n", 3);
						PesoEntity nuevoPeso = new PesoEntity();
						nuevoPeso.DriveId = item.getId();
						nuevoPeso.Fecha = new Date();
						// The first line holds the date as epoch milliseconds, as written by
						// dameTextoPeso.
						nuevoPeso.Fecha.setTime(Long.valueOf(datosDelPeso[0]));
						nuevoPeso.Peso = Double.valueOf(datosDelPeso[1]);
						nuevoPeso.Notas = datosDelPeso[2];
						// Taking the file's modified time keeps LastModified equal to Drive's, so
						// the new record is not pushed back on the next sync.
						nuevoPeso.LastModified.setTime(item.getModifiedDate().getValue());
						nuevoPeso.setStatus(1);
						dataContext.PesosSet.save(nuevoPeso);
					}
				}
			}

			// notifyAppWidgetViewDataChanged exists only from Honeycomb on, hence this check and
			// the NewApi suppression on actualizarWidgets.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				actualizarWidgets(mContext);
		} catch (Exception exc) {
			Log.e(getClass().getSimpleName(), "Drive esplode", exc);
		}
	}

	/**
	 * Returns the id of a non-trashed folder titled MyWeight, creating the folder when none
	 * exists, or null if a call fails.
	 */
	private String createFolder(Drive driveService) {
		String folderId = null;
		try {
			// Comprobar si existe la carpeta "MyWeight" en Drive.
			FileList fileList = driveService.files().list().setQ("mimeType='application/vnd.google-apps.folder' and trashed=false and title='MyWeight'").execute();
			List<File> items = fileList.getItems();
			if (items.size() == 0) {
				// La carpeta de MyWeight no existe, hay que crearla.
				File carpetaMyWeight = new File();
				carpetaMyWeight.setTitle("MyWeight");
				carpetaMyWeight.setDescription("MyWeight android app backup folder");
				carpetaMyWeight.setMimeType("application/vnd.google-apps.folder");
				File carpetaMyWeightCreada = driveService.files().insert(carpetaMyWeight).execute();
				folderId = carpetaMyWeightCreada.getId();
			} else {
				// If several folders share the title, the first one listed is used.
				folderId = items.get(0).getId();
			}
		} catch (Exception exception) {
		}

		return folderId;
	}

	/**
	 * Read the contents of the file at the given download URL.
	 *
	 * @param driveService
	 *            The Drive service used to download the file.
	 * @param downloadUrl
	 *            The download URL of the file to read contents from.
	 * @return String containing the file's content, {@code null} otherwise.
	 */
	private String getFileContents(Drive driveService, String downloadUrl) {
		if (!TextUtils.isEmpty(downloadUrl)) {
			try {
				// The request comes from the service's request factory, so it carries the same
				// Bearer header as the API calls.
				HttpResponse resp = driveService.getRequestFactory().buildGetRequest(new GenericUrl(downloadUrl)).execute();
				char[] buf = new char[1024];
				Reader r = null;
				StringBuilder out = new StringBuilder();
				try {
					r = new InputStreamReader(resp.getContent(), "UTF-8");
					int l;
					// read returns -1 at the end of the stream, which ends the loop; each chunk
					// holds at most 1024 chars.
					while ((l = r.read(buf, 0, buf.length)) >= 0) {
						out.append(buf, 0, l);
					}
				} finally {
					// Closing in finally releases the response stream even when reading fails.
					if (r != null)
						r.close();
				}

				return out.toString();
			} catch (IOException e) {
				// An error occurred.
				Log.e(getClass().getSimpleName(), "Error downloading file contenst", e);
			}
		}
		return null;
	}

	/**
	 * Tells every placed MyWeightWidgetProvider widget that its peso_list collection changed, so
	 * it reloads records after the sync.
	 */
	@SuppressLint("NewApi")
	private void actualizarWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		ComponentName componentName = new ComponentName(context, MyWeightWidgetProvider.class);
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(componentName), R.id.peso_list);
	}
}
