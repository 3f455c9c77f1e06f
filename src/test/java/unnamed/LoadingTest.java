package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.cyreria.Phone;

@RunWith(Phone.class)
public class LoadingTest {

    @Test
    public void theSoundPromptLeadsThroughLoadingAndTheLogosToTheMainMenu() throws Exception {
        Phone.toMainMenu(-7);
    }
}
