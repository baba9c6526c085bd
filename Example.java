import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.cytato.common.scope.api.ScopeProvider;

/**
 * Example host program of the client container: sets its thread's scope, calls a URL, prints the
 * status and the body, and returns. Run it with the agent as the README shows.
 */
public class Example {

	public static void main(String[] args) throws Exception {

		if (args.length > 1)
			ScopeProvider.instance.set(args[1]);

		HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
		int status = connection.getResponseCode();
		System.out.println(status);

		InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (body != null)
			System.out.println(new String(body.readAllBytes(), StandardCharsets.UTF_8));

	}

}
