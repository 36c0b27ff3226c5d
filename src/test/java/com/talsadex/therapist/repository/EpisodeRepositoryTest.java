/*
 * Turns episodes in the backend's JSON shape into Episode objects with Gson, saves them and reads
 * them back through EpisodeRepository. The first test checks that the nested clinic and patient
 * ids come back as flat getters, and that saving the same id again replaces the row instead of
 * adding one. The second saves through EpisodeManager and checks that the therapist filter matches
 * whole therapist ids.
 */
package com.talsadex.therapist.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.model.Episode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An episode as the backend sends it, stored in the bundled database (after its upgrade steps) and read back. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeRepositoryTest {

    /**
     * The tests make their variants from this string by plain text replacement, so each replaced
     * piece (ep-9, pat-9, the therapist array) must appear exactly once.
     */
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
        // Both saves carry id ep-9, so clinic-9 still holds a single episode, now with the later
        // description.
        assertEquals(1, repository.getLocalEpisodes("clinic-9").size());
        assertEquals("Left knee", repository.getEpisode("ep-9").getDescription());
    }

    @Test
    public void episodeIsATherapistsOnlyWhenItListsTheirWholeId() {
        EpisodeManager manager = new EpisodeManager(RuntimeEnvironment.getApplication());
        // th-15 begins with th-1, so a prefix or substring match would also return ep-91; only
        // ep-92 may come back.
        for (String[] episode : new String[][]{{"ep-91", "th-15"}, {"ep-92", "th-1"}}) {
            manager.saveEpisode(new Gson().fromJson(JSON.replace("ep-9", episode[0]).replace("pat-9", "pat-" + episode[0])
                    .replace("[{\"id\":\"th-1\"},{\"id\":\"th-2\"}]", "[{\"id\":\"" + episode[1] + "\"}],\"metrics\":{\"id\":1}"), Episode.class));
        }
        List<Episode> own = new EpisodeRepository(RuntimeEnvironment.getApplication()).getAllEpisodesOfSelectedClinic("clinic-9", "th-1");
        assertEquals(1, own.size());
        assertEquals("ep-92", own.get(0).getEpisodeId());
    }
}
