/*
 * Getter and setter contract for a flat certificate record: identity and contact strings, a serial
 * number, an issuer, a download type, a localizador and an emitido flag. Every property except
 * emitido is a String, so no parsing or type checking happens at this level.
 */
package anf.centralizados.core.json.response.obj;

public interface InfoCertificateObj {

	public String getAlias();

	public void setAlias(String alias);

	public String getDownloadType();

	public void setDownloadType(String downloadType);

	/**
	 * The only non-String property, read with the is prefix used for boolean getters.
	 */
	public boolean isEmitido();

	public void setEmitido(boolean emitido);

	public String getSerialNumber();

	public void setSerialNumber(String serialNumber);

	/**
	 * Held as a String rather than a date type, so any ordering or comparison needs parsing by the
	 * caller.
	 */
	public String getFechaExpiracion();

	public void setFechaExpiracion(String fechaExpiracion);
	
	public String getFechaEmision();

	public void setFechaEmision(String fechaEmision);

	public String getLocalizador();

	public void setLocalizador(String localizador);

	public String getCommonName();

	public void setCommonName(String commonName);

	public String getCountry();

	public void setCountry(String country);

	public String getName();

	public void setName(String name);

	public String getLastName();

	public void setLastName(String lastName);

	public String getNif();

	public void setNif(String nif);

	public String getCif();

	public void setCif(String cif);

	public String getOrganizacion();

	public void setOrganizacion(String organizacion);

	public String getPerfil();

	public void setPerfil(String perfil);

	public String getCategoriaNegocio();

	public void setCategoriaNegocio(String categoriaNegocio);

	public String getDescripcion();

	public void setDescripcion(String descripcion);

	public String getCorreo();

	public void setCorreo(String correo);

	public String getLocalidad();

	public void setLocalidad(String localidad);

	public String getEstado();

	public void setEstado(String estado);

	/**
	 * This pair is spelled with an upper-case DNI, unlike the camel-case names of the other
	 * properties.
	 */
	public String getDNI();

	public void setDNI(String DNI);

	public String getTratamiento();

	public void setTratamiento(String tratamiento);

	public String getCodigoPostal();

	public void setCodigoPostal(String codigoPostal);

	public String getNumeroTelefono();

	public void setNumeroTelefono(String numeroTelefono);

	public String getDireccion();

	public void setDireccion(String direccion);

	public String getIdentificadorOperador();

	public void setIdentificadorOperador(String identificadorOperador);

	/**
	 * The setter is declared before its getter here, the reverse of every other pair; the order
	 * has no effect on implementers.
	 */
	public void setIssuer(String issuer);

	public String getIssuer();

}
