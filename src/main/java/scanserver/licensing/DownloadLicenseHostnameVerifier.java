package scanserver.licensing;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class DownloadLicenseHostnameVerifier implements HostnameVerifier {

	final Licensing.DownloadLicenseTask task;

	DownloadLicenseHostnameVerifier(Licensing.DownloadLicenseTask task) {
		this.task = task;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		// Check the host name the same way default HTTPS connections do
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
