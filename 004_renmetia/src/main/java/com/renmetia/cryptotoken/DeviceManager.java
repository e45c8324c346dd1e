/*
 * Contract for listing devices and their certificates across token types, and for signing or
 * decrypting with a chosen certificate. Queries can include or exclude ManagerType values passed
 * as varargs, or can be narrowed to a device, store, token or CertFilter. Sign and decrypt take a
 * CertificateInfo, so callers do not handle serial numbers or aliases. ANFControl builds its
 * implementation on its token factory.
 */
package com.renmetia.cryptotoken;

import com.renmetia.cryptotoken.device.CertificateInfo;
import com.renmetia.cryptotoken.device.DeviceInfo;
import com.renmetia.cryptotoken.device.StoreInfo;
import com.renmetia.cryptotoken.tkmanager.ManagerType;
import com.renmetia.utils.CertFilter;

import java.util.List;

public interface DeviceManager
{

	public List<DeviceInfo> getDevices();

	public List<DeviceInfo> getDevicesExcluding(ManagerType... roamingToken);

	public List<DeviceInfo> getDevicesIncluding(ManagerType... roamingToken);

	public byte[] sign(CertificateInfo certInfo, byte[] data, String algorithm);

	public byte[] decrypt(CertificateInfo certInfo, byte[] data, String algorithm);

	public List<CertificateInfo> getCertificatesIncluding(ManagerType... roamingToken);

	public List<CertificateInfo> getCertificatesExcluding(ManagerType... roamingToken);

	public List<CertificateInfo> getCertificates();

	public List<CertificateInfo> getCertificates(CertFilter filter, boolean checkActive, ManagerType... includeRoaming);

	public List<CertificateInfo> getCertificates(DeviceInfo device, CertFilter filter);

	public List<CertificateInfo> getCertificatesAllDevices();

	public List<CertificateInfo> getCertificates(DeviceInfo device);

	public List<CertificateInfo> getCertificates(StoreInfo store);

	public List<CertificateInfo> getCertificates(ANFCryptoToken token);

	public List<CertificateInfo> getCertificatesDevices(List<DeviceInfo> devices);

}
