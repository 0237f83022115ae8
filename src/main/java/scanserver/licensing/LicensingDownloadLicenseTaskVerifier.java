/*
 * Hostname verifier built around a download license task whose verify call defers to the
 * HttpsURLConnection default verifier, so hosts are accepted or rejected as that verifier decides.
 */
package scanserver.licensing;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class LicensingDownloadLicenseTaskVerifier implements HostnameVerifier {

	final Licensing.DownloadLicenseTask downloadLicenseTask;

	LicensingDownloadLicenseTaskVerifier(final Licensing.DownloadLicenseTask downloadLicenseTask) {
		this.downloadLicenseTask = downloadLicenseTask;
	}

	@Override
	public boolean verify(final String hostname, final SSLSession sslSession) {
		// The default is looked up on every call, so a default set later through
		// setDefaultHostnameVerifier also applies here.
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
	}
}
