package com.evsaza.authentication;

import com.evsaza.commons.util.Password;
import com.evsaza.commons.util.lang.ChainedRuntimeException;
import com.evsaza.framework.FrameworkService;
import com.evsaza.framework.configuracion.VgcConfiguraciones;
import com.evsaza.framework.impl.FrameworkServiceFactory;
import com.evsaza.framework.model.Usuario;

import java.util.Hashtable;
import java.util.regex.Matcher;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Checks users against the authentication type set in "autenticacion.tipo" and returns codes from
 * Authentication.
 */
public class ExternalAuthenticator {
    
    private static ExternalAuthenticator instance = null;
    
    public static ExternalAuthenticator getInstance() {
	// Creates the shared instance on the first call.
	if (instance == null) instance = new ExternalAuthenticator();
	return instance;
    }
    
    /**
     * The JDK's JNDI LDAP provider, used for every directory bind in this class.
     */
    private static String contextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
    
    /**
     * Verifica si la autenticación externa está activa
     * 
     * @return <code>true</code> si el tipo de autenticación configurado no es el propio
     */
    public boolean isActive() {
	// When the key is unset, this default makes external authentication count as inactive, while
	// authenticate() treats the unset key as "particular".
	String tipoAutenticacion = VgcConfiguraciones.getInstance().getValor("autenticacion.tipo", Authentication.AUTENTICACION_PROPIA, null);
	return !tipoAutenticacion.equals(Authentication.AUTENTICACION_PROPIA);
    }

    public String getAuthenticateTipo() 
    {
    	return VgcConfiguraciones.getInstance().getValor("autenticacion.tipo",Authentication.AUTENTICACION_PARTICULAR, null);
    }
    
    
    public int authenticate(String userId, String password) {        

	String tipoAutenticacion = VgcConfiguraciones.getInstance().getValor("autenticacion.tipo", Authentication.AUTENTICACION_PARTICULAR, null);
	
	if (tipoAutenticacion.equals(Authentication.AUTENTICACION_PARTICULAR)) {
	    // la autenticación particular se valida aparte, en authenticateParticular
	    return Authentication.AUTH_SUCCESS;
	}
	
	if (tipoAutenticacion.equals(Authentication.AUTENTICACION_WINDOWS_ACTIVE_DIRECTORY)) {
	    return authenticateWindowsActiveDirectory(userId, password);
	}
	
	// Any other type, including "propia", is reported as an invalid user.
	return Authentication.AUTH_INVALID_USER;
    }
    
    /**
     * Prueba la autenticación del active directory
     * 
     * @param userId
     * @param password
     * @param cn
     * @param dn
     * @param servidor
     * @param puerto
     * @param version
     * @return <code>Authentication.AUTH_AUTHENTICATOR_FAILURE_USER</code> si fallo el usuario, <code>Authentication.AUTH_AUTHENTICATOR_FAILURE_CONFIGURATION</code> si fallo la configuración, <code>Authentication.AUTH_SUCCESS</code> si fue exitoso.
     */
    public int testWindowsActiveDirectory(String userId, String password, String cn, String dn, String servidor, String puerto, String version)
    {
		try {
	        String autenticacionAdCliente = "simple";
	        // If input values are null then substitute with empty strings
	        if (cn == null) cn = "";
	        if (dn == null) dn = "";
	        if (servidor == null) servidor = "";
	        // Falls back to 389, the standard LDAP port; authenticateWindowsActiveDirectory
	        // instead leaves an unset port out of the URL.
	        if (puerto == null) puerto = "389";
	        if (version == null) version = "";
			
	        // Set up environment for creating initial context
	        Hashtable<String, String> env = new Hashtable<String, String>();
	        env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
	        // With version "" the dn becomes the base of the URL, with "1" it is left out, and
	        // with any other value no provider URL is set.
	        if (version.equals("")) env.put(Context.PROVIDER_URL, "LDAP://" + servidor + (!puerto.equals("") ? ":" + puerto : "") + "/" + dn);
	        else if (version.equals("1")) env.put(Context.PROVIDER_URL, "LDAP://" + servidor + (!puerto.equals("") ? ":" + puerto : ""));
		    
	        env.put(Context.SECURITY_AUTHENTICATION, autenticacionAdCliente);
	        env.put(Context.SECURITY_PRINCIPAL, cn.equals("") ?  "CN=" + userId + "," + dn : userId + cn);
	        env.put(Context.SECURITY_CREDENTIALS, password);
	        
		    // Bind to the directory                  
		    DirContext ctx = new InitialDirContext(env);            
		    // Close context                
		    ctx.close();        
		} catch (AuthenticationException ae) {
		    // This must stay before the NamingException catch because AuthenticationException
		    // extends it. Rejected credentials give FAILURE_USER, and any other directory error
		    // gives FAILURE_CONFIGURATION.
		    System.out.println("Error authenticating user:");
		    System.out.println(ae.getMessage());
		    return Authentication.AUTH_AUTHENTICATOR_FAILURE_USER;
		} catch (NamingException ne) {
		    System.out.println("Error authenticating user:");
		    System.out.println(ne.getMessage());
		    return Authentication.AUTH_AUTHENTICATOR_FAILURE_CONFIGURATION;
		}
		return Authentication.AUTH_SUCCESS;
    }
   
    /**
     * Autentica un usuario en el active directory
     * 
     * @param userId login del usuario
     * @param password password a verificar
     * @return <code>Authentication.AUTH_SUCCESS</code> si la atenticación fue exitosa, <code>Authentication.AUTH_INVALID_USER</code> si el usuario no existe en el sistema, <code>Authentication.AUTH_AUTHENTICATOR_FAILURE_USER</code> si falla el autenticador por fallo en el usuario o <code>Authentication.AUTH_AUTHENTICATOR_FAILURE_CONFIGURATION</code> si falla el autenticador por fallo en la configuración del autenticador.
     */
    private int authenticateWindowsActiveDirectory(String userId, String password) {
		try {
		    String autenticationKey = "autenticacion.ldap.";
		    
			// The password arrives encrypted and must be decrypted before the bind.
			String pwdUsuario = Password.decriptJavaScript(password);
			// un bind simple sin password es anónimo y no autentica al usuario
			if (pwdUsuario == null || pwdUsuario.equals("")) return Authentication.AUTH_AUTHENTICATOR_FAILURE_USER;
			
		    String dn = VgcConfiguraciones.getInstance().getValor(autenticationKey + "dn", "dn", null);
		    String cn = VgcConfiguraciones.getInstance().getValor(autenticationKey + "cn", "", null);
		    String servidorAdCliente = VgcConfiguraciones.getInstance().getValor(autenticationKey + "servidor", "servidorAdCliente", null);
		    String puertoAdCliente = VgcConfiguraciones.getInstance().getValor(autenticationKey + "puerto", "", null);
		    String autenticacionAdCliente = VgcConfiguraciones.getInstance().getValor(autenticationKey + "autenticacion", "simple", null);
		    String version = VgcConfiguraciones.getInstance().getValor(autenticationKey + "version", "", null);
		    
	        // If input values are null then substitute with empty strings
	        if (cn == null) cn = "";
	        if (dn == null) dn = "";
	        if (servidorAdCliente == null) servidorAdCliente = "";
	        if (puertoAdCliente == null) puertoAdCliente = "";
	        if (autenticacionAdCliente == null) autenticacionAdCliente = "";
	        if (version == null) version = "";
			
		    // Set up environment for creating initial context
		    Hashtable<String, String> env = new Hashtable<String, String>();
		    env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
		    if (version.equals("")) env.put(Context.PROVIDER_URL, "LDAP://" + servidorAdCliente + (!puertoAdCliente.equals("") ? ":" + puertoAdCliente : "") + "/" + dn);
		    else if (version.equals("1")) env.put(Context.PROVIDER_URL, "LDAP://" + servidorAdCliente + (!puertoAdCliente.equals("") ? ":" + puertoAdCliente : ""));
		    
		    env.put(Context.SECURITY_AUTHENTICATION, autenticacionAdCliente);
		    env.put(Context.SECURITY_PRINCIPAL, cn.equals("") ?  "CN=" + userId + "," + dn : userId + cn);
		    env.put(Context.SECURITY_CREDENTIALS, pwdUsuario);
		    
		    // Bind to the directory                  
		    DirContext ctx = new InitialDirContext(env);            
		    // Close context                
		    ctx.close();        
		} catch (AuthenticationException ae) {
		    System.out.println("Error authenticating user:");
		    System.out.println(ae.getMessage());
		    return Authentication.AUTH_AUTHENTICATOR_FAILURE_USER;
		} catch (NamingException ne) {
		    System.out.println("Error authenticating user:");
		    System.out.println(ne.getMessage());
		    return Authentication.AUTH_AUTHENTICATOR_FAILURE_CONFIGURATION;
		}
	    
		// A successful directory bind is not enough on its own; the login must also exist as a
		// local user.
		FrameworkService frameworkService = FrameworkServiceFactory.getInstance().openFrameworkService();
		
		Usuario usuario = frameworkService.getUsuarioPorLogin(userId);
		if (usuario == null) return Authentication.AUTH_INVALID_USER;
        
        return Authentication.AUTH_SUCCESS;
    }
   
    /**
     * Autentica un usuario para autenticacion particular; si el usuario no pasa la
     * validación particular solo se acepta cuando es administrador
     * 
     * @param username
     * @param password
     * @param challenge
     * @return <code>Usuario</code> o <code>null</code>
     */
    public Usuario authenticateParticular(String username, String password, String challenge) {
		
    	Usuario usuario = null;
    	
    	try {
        
	    	FrameworkService frameworkService = FrameworkServiceFactory.getInstance().openFrameworkService();			
	    	// This checks the password against the local store, and a null result ends the check
	    	// here.
	    	usuario = frameworkService.getUsuarioPorLoginPwd(username, password, challenge, "");
	    	if (usuario==null)
	    		return usuario;    	
	    	// Users who fail the configured validation query are kept only if they are
	    	// administrators.
	    	if (!checkUserAuthenticateParticular(username,frameworkService))
	    	{
		    	if (usuario!=null && !usuario.getIsAdmin())
		    		usuario=null;
	    	}
	
    	} catch (Throwable e) {
			// Every failure, including Errors, is rethrown unchecked, so null only ever means
			// rejected credentials.
			throw new ChainedRuntimeException(e.getMessage(), e);
		}
        return usuario;
    }   
    
    /**
     * verifica si el usuario esta en autenticacion particular
     * 
     * @param username
     * @param frameworkService
     * @return resultado de la consulta de validación configurada
     */
    public boolean checkUserAuthenticateParticular(String username, FrameworkService frameworkService) {
        
    	String queryValidacion = VgcConfiguraciones.getInstance().getValor("autenticacion.queryValidacion","SELECT DATOS_LDAP('{0}') FROM DUAL", null);
    	// Entries are separated by commas. An entry containing "{" becomes the quoted username
    	// with single quotes doubled, and any other entry is quoted literally. For example,
    	// "{0},ABC" with user "o'neil" gives "'o''neil','ABC'".
    	String[] parametros = VgcConfiguraciones.getInstance().getValor("autenticacion.queryParametros","{0}", null).split(",");
       
    	String argumentos = "";
    	
    	for (int i = 0; i < parametros.length; i++) {
    	    if (i > 0) 
    	        argumentos += ","; 
    	        
    	        argumentos += (parametros[i].indexOf("{") == -1) ? "'" + parametros[i] + "'" : "'" + (username == null ? null : username.replace("'", "''")) + "'";
    	}
    	    
    	// The whole argument list replaces {0}, e.g. "SELECT DATOS_LDAP('{0}') FROM DUAL" becomes
    	// "SELECT DATOS_LDAP('ana') FROM DUAL".
    	queryValidacion=getStringFormat(queryValidacion,new String[] {argumentos});

        return frameworkService.getAuthenticateParticularUser(queryValidacion);
    }
    
    private String getStringFormat(String key, String[] argsReemplazo){
    	String resource = key;
    	int k=0;
    	int numParam = argsReemplazo.length;
        if(resource.indexOf("{") > 0){
            // quoteReplacement keeps any "$" or "\" in the arguments literal instead of treating
            // them as group references.
            for(k = 0; k < numParam; k ++){
            	// los argumentos ya llevan sus propias comillas, por lo que un marcador entre comillas se reemplaza completo
            	resource = resource.replaceAll("'\\{"+k+"\\}'|\\{"+k+"\\}", Matcher.quoteReplacement(argsReemplazo[k]));
            }
            return resource;
        }else
            return resource;	
    }
    
}
