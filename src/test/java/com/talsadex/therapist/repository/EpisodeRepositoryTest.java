package com.talsadex.therapist.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.talsadex.therapist.model.Episode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An episode as the backend sends it, stored in the bundled database (after its upgrade steps) and read back. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeRepositoryTest {

    private static final String JSON = "{\"id\":\"ep-9\",\"created\":1714000000000,\"edited\":1717000000000,"
            + "\"description\":\"Right knee\",\"archived\":false,\"clinic\":{\"id\":\"clinic-9\"},"
            + "\"patient\":{\"id\":\"pat-9\"},\"therapists\":[{\"id\":\"th-1\"},{\"id\":\"th-2\"}]}";

    @Test
    public void episodeIsStoredReadBackAndUpdatedInPlace() {
        EpisodeRepository repository = new EpisodeRepository(RuntimeEnvironment.getApplication());
        assertTrue(repository.saveEpisode(new Gson().fromJson(JSON, Episode.class)));

        Episode stored = repository.getEpisode("ep-9");
        assertEquals("Right knee", stored.getDescription());
        assertEquals("clinic-9", stored.getClinicId());
        assertEquals("pat-9", stored.getPatientId());
        assertEquals(1717000000000L, stored.getEdited());

        Episode changed = new Gson().fromJson(JSON.replace("Right knee", "Left knee"), Episode.class);
        assertTrue(repository.saveEpisode(changed));
        assertEquals(1, repository.getLocalEpisodes("clinic-9").size());
        assertEquals("Left knee", repository.getEpisode("ep-9").getDescription());
    }
}
