/*
 * JUnit 4 tests of ExternalAuthenticator against a new in-memory directory per test and the shared
 * framework database. Before each test, the LDAP settings point at that directory, both query
 * settings are deleted, and jperez and admin are upserted, both with password "clave". The
 * directory is shut down after each test, while database rows persist between tests.
 */
package com.evsaza.authentication;

import static com.evsaza.authentication.Ejemplo.comoPaginaLogin;
import static com.evsaza.authentication.Ejemplo.configurar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsaza.commons.util.Password;
import com.evsaza.framework.FrameworkService;
import com.evsaza.framework.impl.FrameworkServiceFactory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.ServerSocket;
import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ExternalAuthenticatorTest {

	private InMemoryDirectoryServer directorio;

	private String puerto;

	/**
	 * The assertions expect it to follow settings changed between calls, such as tipo switching
	 * from propia to ldap.
	 */
	private final ExternalAuthenticator autenticador = ExternalAuthenticator.getInstance();

	/**
	 * Static so that datosLdap, called through the H2 alias, can show the test which login it
	 * received.
	 */
	private static String recibido;

	/** DATOS_LDAP, como la define cada sitio: aquí acepta a quien no empiece por "bloqueado" */
	public static boolean datosLdap(String login) {
		recibido = login;
		return !login.startsWith("bloqueado");
	}

	@Before
	public void iniciar() throws Exception {
		directorio = Ejemplo.iniciarDirectorio();
		puerto = String.valueOf(directorio.getListenPort());
		configurar("autenticacion.ldap.servidor", "127.0.0.1");
		configurar("autenticacion.ldap.puerto", puerto);
		configurar("autenticacion.ldap.dn", Ejemplo.DN);
		// Cleared so that values left by an earlier test don't carry over;
		// checkUserAuthenticateParticular relies on the unset case calling DATOS_LDAP.
		configurar("autenticacion.queryValidacion", null);
		configurar("autenticacion.queryParametros", null);
		Ejemplo.usuario("jperez", "clave", false);
		Ejemplo.usuario("admin", "clave", true);
	}

	@After
	public void detener() {
		directorio.shutDown(true);
	}

	@Test
	public void isActiveYTipo() throws Exception {
		configurar("autenticacion.tipo", "propia");
		assertFalse(autenticador.isActive());
		assertEquals("propia", autenticador.getAuthenticateTipo());
		configurar("autenticacion.tipo", "ldap");
		assertTrue(autenticador.isActive());
		assertEquals("ldap", autenticador.getAuthenticateTipo());
	}

	@Test
	public void authenticate() throws Exception {
		configurar("autenticacion.tipo", "ldap");
		assertEquals(Authentication.AUTH_SUCCESS, autenticador.authenticate("jperez", comoPaginaLogin("clave")));
		assertEquals(Authentication.AUTH_AUTHENTICATOR_FAILURE_USER, autenticador.authenticate("jperez", comoPaginaLogin("otra")));
		assertEquals(Authentication.AUTH_AUTHENTICATOR_FAILURE_USER, autenticador.authenticate("jperez", ""));
		directorio.add("dn: cn=ajeno," + Ejemplo.DN, "objectClass: person", "cn: ajeno", "sn: Ajeno", "userPassword: clave");
		// ajeno exists in the directory but not in afw_usuario, hence AUTH_INVALID_USER.
		assertEquals(Authentication.AUTH_INVALID_USER, autenticador.authenticate("ajeno", comoPaginaLogin("clave")));
		// Closing the socket leaves a port nothing listens on, so a configuration failure is
		// expected.
		try (ServerSocket libre = new ServerSocket(0)) {
			configurar("autenticacion.ldap.puerto", String.valueOf(libre.getLocalPort()));
		}
		assertEquals(Authentication.AUTH_AUTHENTICATOR_FAILURE_CONFIGURATION, autenticador.authenticate("jperez", comoPaginaLogin("clave")));
		configurar("autenticacion.tipo", "particular");
		assertEquals(Authentication.AUTH_SUCCESS, autenticador.authenticate("jperez", comoPaginaLogin("otra")));
		configurar("autenticacion.tipo", "propia");
		assertEquals(Authentication.AUTH_INVALID_USER, autenticador.authenticate("jperez", comoPaginaLogin("clave")));
	}

	@Test
	public void testWindowsActiveDirectory() {
		assertEquals(Authentication.AUTH_SUCCESS, autenticador.testWindowsActiveDirectory("jperez", "clave", "", Ejemplo.DN, "127.0.0.1", puerto, ""));
		assertEquals(Authentication.AUTH_AUTHENTICATOR_FAILURE_USER, autenticador.testWindowsActiveDirectory("jperez", "otra", "", Ejemplo.DN, "127.0.0.1", puerto, ""));
	}

	@Test
	public void authenticateParticular() throws Exception {
		// SHA-256 of the stored hash of "clave" followed by "reto"; it fits admin too, since both
		// share that password.
		String respuesta = Password.getSha256(Password.getSha256("clave") + "reto");
		configurar("autenticacion.queryValidacion", "SELECT TRUE");
		assertEquals("jperez", autenticador.authenticateParticular("jperez", respuesta, "reto").getLogin());
		assertNull(autenticador.authenticateParticular("jperez", respuesta, "otro reto"));
		configurar("autenticacion.queryValidacion", "SELECT FALSE");
		// The test expects admin to pass even though the validation query returns false.
		assertNull(autenticador.authenticateParticular("jperez", respuesta, "reto"));
		assertEquals("admin", autenticador.authenticateParticular("admin", respuesta, "reto").getLogin());
	}

	@Test
	public void checkUserAuthenticateParticular() throws Exception {
		FrameworkService frameworkService = FrameworkServiceFactory.getInstance().openFrameworkService();
		try (Connection con = FrameworkServiceFactory.getInstance().getConnection()) {
			// Binds DATOS_LDAP to the static datosLdap method; IF NOT EXISTS lets later runs
			// repeat it.
			con.createStatement().execute("CREATE ALIAS IF NOT EXISTS DATOS_LDAP FOR 'com.evsaza.authentication.ExternalAuthenticatorTest.datosLdap'");
		}
		assertTrue(autenticador.checkUserAuthenticateParticular("jperez", frameworkService));
		assertFalse(autenticador.checkUserAuthenticateParticular("bloqueado", frameworkService));
		// A login with a quote must reach DATOS_LDAP unchanged, as recibido checks.
		assertTrue(autenticador.checkUserAuthenticateParticular("o'brien", frameworkService));
		assertEquals("o'brien", recibido);
		// The test expects {0} to become the parameter list, giving 'jperez-activo' for jperez
		// only.
		configurar("autenticacion.queryValidacion", "SELECT CONCAT({0}) = 'jperez-activo'");
		configurar("autenticacion.queryParametros", "{0},-activo");
		assertTrue(autenticador.checkUserAuthenticateParticular("jperez", frameworkService));
		assertFalse(autenticador.checkUserAuthenticateParticular("ajeno", frameworkService));
	}

}
