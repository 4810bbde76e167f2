/*
 * Writes text with non-ASCII characters through IOUtils and reads it back unchanged, then sends
 * the same text as a query through libai's AIDataService. The test expects a 200 status and an
 * unchanged resolved query.
 */
package ai.api.util;

import static org.junit.Assert.assertEquals;

import ai.api.model.AIRequest;
import ai.api.model.AIResponse;

import com.elvatec.android.application.GlobalApplication;

import elvatec.testing.AppTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** IOUtils, called by the app and by libai's AIDataService. */
public class IOUtilsTest extends AppTest {

    @Test
    public void textGoesBothWaysInUtf8AndCarriesLibaisQueries() throws Exception {
        // The rupee sign, en dash and diaeresis are multi-byte characters, so a lossy encoding
        // would break both checks.
        String text = "₹499 – naïve";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.writeAll(text, out);
        assertEquals(text, IOUtils.readAll(new ByteArrayInputStream(out.toByteArray())));

        AIResponse answer = new ai.api.android.AIDataService(RuntimeEnvironment.getApplication(),
                GlobalApplication.getApiAiConfig()).request(new AIRequest(text));
        assertEquals(200, (int) answer.getStatus().getCode());
        // The query comes back unchanged, so the request body kept the characters.
        assertEquals(text, answer.getResult().getResolvedQuery());
    }
}
