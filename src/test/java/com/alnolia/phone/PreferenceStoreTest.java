package com.alnolia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.data.DynamicChannel;
import com.alnolia.phone.util.PreferenceStore;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(KankanTestRunner.class)
@Config(application = android.app.Application.class)
public class PreferenceStoreTest {

    @Test
    public void keepsTheMenuChannelList() {
        PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(store.isChannelListEmpty());
        DynamicChannel[] channels = new Gson().fromJson(
                "[{\"name\":\"电影\",\"type\":\"movie\",\"style\":\"2\"}]", DynamicChannel[].class);
        store.setChannelList(channels);
        DynamicChannel[] read = store.getChannelList();
        assertEquals(1, read.length);
        assertEquals("movie", read[0].type);
        assertEquals("2", read[0].style);
    }
}
