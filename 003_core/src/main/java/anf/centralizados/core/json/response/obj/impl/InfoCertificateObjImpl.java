/*
 * Holder of one certificate's descriptive data: twenty-seven fields, all String except the boolean
 * emitido, each with a getter and setter that store and return the value unchanged. Nothing here
 * validates, parses or links fields, so any of them may be null or empty and no two are checked
 * against each other, for example serialNumber against issuer. It does not extend ResponseImpl and
 * has no success flag. ResponseInfoCertImpl holds one of these as its result, and
 * ResponseInfoCertificateImpl holds a list typed to the InfoCertificateObj interface it
 * implements.
 */
package anf.centralizados.core.json.response.obj.impl;

import anf.centralizados.core.json.response.obj.InfoCertificateObj;

public class InfoCertificateObjImpl implements InfoCertificateObj {

	private String alias;
	private String downloadType;
	/**
	 * The only non-String field; as a primitive boolean it defaults to false, so an object never
	 * given a value reads as false rather than unknown.
	 */
	private boolean emitido;
	/**
	 * A String, not the BigInteger that X509Certificate.getSerialNumber returns, so any conversion
	 * must happen before setSerialNumber is called.
	 */
	private String serialNumber;
	/**
	 * Both this field and fechaEmision are plain strings; nothing here converts them, so callers
	 * must parse them before comparing values.
	 */
	private String fechaExpiracion;
	private String fechaEmision;
	private String localizador;
	private String commonName;
	private String country;
	private String name;
	private String lastName;
	/**
	 * nif, cif and dni are separate fields set on their own; filling one never fills or clears
	 * another.
	 */
	private String nif;
	private String cif;
	private String organizacion;
	private String perfil;
	private String categoriaNegocio;
	private String descripcion;
	private String correo;
	private String localidad;
	private String estado;
	private String dni;
	private String tratamiento;
	private String codigoPostal;
	/**
	 * Held as strings rather than numbers, so any leading zeros or symbols in the values stay
	 * exactly as given.
	 */
	private String numeroTelefono;
	private String direccion;
	private String identificadorOperador;
	private String issuer;

	public InfoCertificateObjImpl() {
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getDownloadType() {
		return downloadType;
	}

	@Override
	public void setDownloadType(String downloadType) {
		this.downloadType = downloadType;
	}

	/**
	 * Uses the bean-style "is" prefix for the primitive boolean, so introspection reads the
	 * property emitido through isEmitido.
	 */
	@Override
	public boolean isEmitido() {
		return emitido;
	}

	@Override
	public void setEmitido(boolean emitido) {
		this.emitido = emitido;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public String getFechaExpiracion() {
		return fechaExpiracion;
	}

	@Override
	public void setFechaExpiracion(String fechaExpiracion) {
		this.fechaExpiracion = fechaExpiracion;
	}

	@Override
	public String getFechaEmision() {
		return fechaEmision;
	}

	@Override
	public void setFechaEmision(String fechaEmision) {
		this.fechaEmision = fechaEmision;
	}

	@Override
	public String getLocalizador() {
		return localizador;
	}

	@Override
	public void setLocalizador(String localizador) {
		this.localizador = localizador;
	}

	@Override
	public String getCommonName() {
		return commonName;
	}

	@Override
	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	@Override
	public String getCountry() {
		return country;
	}

	@Override
	public void setCountry(String country) {
		this.country = country;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getLastName() {
		return lastName;
	}

	@Override
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	@Override
	public String getNif() {
		return nif;
	}

	@Override
	public void setNif(String nif) {
		this.nif = nif;
	}

	@Override
	public String getCif() {
		return cif;
	}

	@Override
	public void setCif(String cif) {
		this.cif = cif;
	}

	@Override
	public String getOrganizacion() {
		return organizacion;
	}

	@Override
	public void setOrganizacion(String organizacion) {
		this.organizacion = organizacion;
	}

	@Override
	public String getPerfil() {
		return perfil;
	}

	@Override
	public void setPerfil(String perfil) {
		this.perfil = perfil;
	}

	@Override
	public String getCategoriaNegocio() {
		return categoriaNegocio;
	}

	@Override
	public void setCategoriaNegocio(String categoriaNegocio) {
		this.categoriaNegocio = categoriaNegocio;
	}

	@Override
	public String getDescripcion() {
		return descripcion;
	}

	@Override
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	@Override
	public String getCorreo() {
		return correo;
	}

	@Override
	public void setCorreo(String correo) {
		this.correo = correo;
	}

	@Override
	public String getLocalidad() {
		return localidad;
	}

	@Override
	public void setLocalidad(String localidad) {
		this.localidad = localidad;
	}

	@Override
	public String getEstado() {
		return estado;
	}

	@Override
	public void setEstado(String estado) {
		this.estado = estado;
	}

	/**
	 * These accessors use the upper-case name DNI while the field is dni, so bean introspection
	 * maps getDNI to a property named "DNI", not "dni"; the getter and setter still read and write
	 * dni directly.
	 */
	@Override
	public String getDNI() {
		return dni;
	}

	@Override
	public void setDNI(String dni) {
		this.dni = dni;
	}

	@Override
	public String getTratamiento() {
		return tratamiento;
	}

	@Override
	public void setTratamiento(String tratamiento) {
		this.tratamiento = tratamiento;
	}

	@Override
	public String getCodigoPostal() {
		return codigoPostal;
	}

	@Override
	public void setCodigoPostal(String codigoPostal) {
		this.codigoPostal = codigoPostal;
	}

	@Override
	public String getNumeroTelefono() {
		return numeroTelefono;
	}

	@Override
	public void setNumeroTelefono(String numeroTelefono) {
		this.numeroTelefono = numeroTelefono;
	}

	@Override
	public String getDireccion() {
		return direccion;
	}

	@Override
	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	@Override
	public String getIdentificadorOperador() {
		return identificadorOperador;
	}

	@Override
	public void setIdentificadorOperador(String identificadorOperador) {
		this.identificadorOperador = identificadorOperador;
	}

	@Override
	public String getIssuer() {
		return issuer;
	}

	@Override
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
}
