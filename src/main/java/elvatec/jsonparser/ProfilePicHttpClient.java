package elvatec.jsonparser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A multipart/form-data POST. Call connectForMultipart, then addFormPart and addFilePart in the
 * order the parts should go, then finishMultipart, then getResponse for the body. The auth text is
 * sent as the Authorization header as given, e.g. "Bearer <token>".
 */
public class ProfilePicHttpClient {

	private static final String LINE_END = "\r\n";
	private static final String DASHES = "--";

	private final String auth;
	private final String url;
	private final String boundary = "----ElvatecBoundary" + System.currentTimeMillis();
	private HttpURLConnection con;
	private OutputStream os;

	public ProfilePicHttpClient(String auth, String url) {
		this.auth = auth;
		this.url = url;
	}

	public void connectForMultipart() throws IOException {
		con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(15000);
		con.setReadTimeout(30000);
		con.setRequestMethod("POST");
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		con.setRequestProperty("Authorization", auth);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		con.connect();
		os = con.getOutputStream();
	}

	public void addFormPart(String paramName, String value) throws IOException {
		write(DASHES + boundary + LINE_END);
		write("Content-Disposition: form-data; name=\"" + paramName + "\"" + LINE_END);
		write("Content-Type: text/plain; charset=UTF-8" + LINE_END);
		write(LINE_END);
		write(value + LINE_END);
	}

	public void addFilePart(String paramName, String fileName, byte[] data) throws IOException {
		write(DASHES + boundary + LINE_END);
		write("Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + fileName + "\"" + LINE_END);
		write("Content-Type: application/octet-stream" + LINE_END);
		write("Content-Transfer-Encoding: binary" + LINE_END);
		write(LINE_END);
		os.write(data);
		write(LINE_END);
	}

	public void finishMultipart() throws IOException {
		write(DASHES + boundary + DASHES + LINE_END);
		os.flush();
		os.close();
	}

	/**
	 * The response body. An error status throws, since the body is then not the expected answer.
	 */
	public String getResponse() throws IOException {
		try {
			int status = con.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			InputStream is = con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = is.read(b)) != -1; ) {
				buf.write(b, 0, n);
			}
			is.close();
			return buf.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}

	private void write(String text) throws IOException {
		os.write(text.getBytes("UTF-8"));
	}

}
