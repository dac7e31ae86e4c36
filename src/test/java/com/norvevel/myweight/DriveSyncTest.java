package com.norvevel.myweight;

import static com.norvevel.myweight.Pesos.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.norvevel.myweight.model.datacontexts.MyWeightDataContext;
import com.norvevel.myweight.model.entities.PesoEntity;
import com.norvevel.myweight.service.DriveSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localdrive.LocalDriveServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DriveSyncTest.ShadowAuth.class)
public class DriveSyncTest {

	/** Answers in place of the Play Services app, which this host lacks. */
	@Implements(GoogleAuthUtil.class)
	public static class ShadowAuth {
		@Implementation
		protected static String getToken(Context context, String account, String scope) throws UserRecoverableAuthException {
			if (account.startsWith("new"))
				throw new UserRecoverableAuthException("authorize the app", new Intent("AUTORIZAR"));
			return "token";
		}
	}

	private LocalDriveServer server;
	private Drive drive;

	@Before
	public void startDrive() throws IOException {
		server = new LocalDriveServer();
		drive = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), null)
				.setRootUrl(server.getRootUrl()).build();
		pref("drive_root_url", server.getRootUrl());
	}

	@After
	public void stopDrive() {
		server.stop();
	}

	private String subir(String carpeta, String texto) throws IOException {
		File file = new File().setTitle("peso").setMimeType("text/plain")
				.setParents(Collections.singletonList(new ParentReference().setId(carpeta)));
		return drive.files().insert(file, ByteArrayContent.fromString("text/plain", texto)).execute().getId();
	}

	private String contenido(String id) throws IOException {
		String url = drive.files().get(id).execute().getDownloadUrl();
		return drive.getRequestFactory().buildGetRequest(new GenericUrl(url)).execute().parseAsString();
	}

	/** Starts a sync as the sync manager (the system) does: through the sync service's binder. */
	private static void sincronizar(String cuenta) throws Exception {
		pref("authAccount", cuenta);
		final CountDownLatch fin = new CountDownLatch(1);
		IBinder binder = Robolectric.buildService(DriveSyncService.class).create().get().onBind(null);
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {
			}

			public void onFinished(SyncResult result) {
				fin.countDown();
			}
		}, "com.norvevel.myweight.provider", new Account("me@example.com", "com.google"), new Bundle());
		assertTrue(fin.await(30, TimeUnit.SECONDS));
		idle();
	}

	@Test
	public void syncUploadsUpdatesDeletesImportsAndTheListShowsIt() throws Exception {
		String carpeta = drive.files().insert(new File().setTitle("MyWeight")
				.setMimeType("application/vnd.google-apps.folder")).execute().getId();
		String importado = subir(carpeta, "1767225600000\n77.5\nfrom Drive");
		PesoEntity nuevo = guardar(80.0, "2026-01-10 08:00");
		PesoEntity borrado = guardar(81.0, "2026-01-11 08:00");
		borrado.DriveId = subir(carpeta, "old");
		marcarBorrado(borrado);
		PesoEntity cambiado = guardar(82.0, "2026-01-12 08:00");
		cambiado.DriveId = subir(carpeta, "old");
		cambiado.LastModified = new Date(System.currentTimeMillis() + 3600000);
		cambiado.setStatus(2);
		datos().PesosSet.save(cambiado);
		PesoListActivity lista = abrirLista();

		sincronizar("me@example.com");

		nuevo = datos().PesosSet.getElementByID(nuevo.getID());
		assertEquals(PesoEntity.dameTextoPeso(nuevo), contenido(nuevo.DriveId));
		assertEquals(PesoEntity.dameTextoPeso(cambiado), contenido(cambiado.DriveId));
		assertNull(datos().PesosSet.getElementByID(borrado.getID()));
		assertEquals(3, drive.files().list().setQ("'" + carpeta + "' in parents").execute().getItems().size());
		assertEquals(1, drive.files().list().setQ("title='MyWeight'").execute().getItems().size());
		MyWeightDataContext d = datos();
		d.PesosSet.fill("DriveId = ?", new String[] { importado }, "");
		PesoEntity p = d.PesosSet.get(0);
		assertEquals("77.5 from Drive 1767225600000", p.Peso + " " + p.Notas + " " + p.Fecha.getTime());
		assertEquals(3, lista(lista).getAdapter().getCount());
	}

	@Test
	public void syncImportsFilesBeyondTheFirstPage() throws Exception {
		String carpeta = drive.files().insert(new File().setTitle("MyWeight")
				.setMimeType("application/vnd.google-apps.folder")).execute().getId();
		for (int i = 0; i < 101; i++)
			subir(carpeta, "1767225600000\n" + i + "\n");
		sincronizar("me@example.com");
		MyWeightDataContext d = datos();
		d.PesosSet.fill();
		assertEquals(101, d.PesosSet.size());
	}

	@Test
	public void listAsksForAnAccountOrAnAuthorizationWhenSyncNeedsThem() throws Exception {
		PesoListActivity lista = abrirLista();
		sincronizar("");
		assertEquals(PesoPreferencesActivity.class.getName(), shadowOf(lista).getNextStartedActivity().getComponent().getClassName());
		sincronizar("new@example.com");
		assertEquals("AUTORIZAR", shadowOf(lista).getNextStartedActivity().getAction());
	}
}
