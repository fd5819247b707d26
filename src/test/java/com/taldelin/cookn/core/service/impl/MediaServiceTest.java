/*
 * Follows one media row attached to a recipe through add, lookup, replacement, retyping and
 * delete. A row is tied to its owner by entity id and entity type, and the lookups take the owner
 * id plus that same type. The bytes live in a file under data/media in the host workspace, named
 * by the row's uuid. The test checks that file directly as well as the bytes returned by each find
 * method.
 */
package com.taldelin.cookn.core.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.MediaType;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.MediaService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.host.TestHost;

import java.io.File;

import org.junit.Test;

public class MediaServiceTest
{
	@Test
	public void imageOfARecipeRoundTrip() throws Exception
	{
		ServiceFactory factory = TestHost.start();
		RecipeDescriptor desc = new RecipeDescriptor();
		desc.setTitle("Apple Pie");
		Recipe recipe = factory.getRecipeService().addRecipeDescriptor(desc, SyncOption.NO_SYNC);
		MediaService media = factory.getMediaService();

		// The bytes include values above 127 and a zero, so the round trip must keep them byte for
		// byte.
		byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
		Media image = image(recipe.getId(), photo);
		media.addMedia(image, SyncOption.NO_SYNC);
		// the bytes are a file named by the uuid, not a column
		File file = new File(TestHost.workspace(), "data/media/" + image.getUuid());
		assertArrayEquals(photo, org.apache.commons.io.FileUtils.readFileToByteArray(file));

		// The 4L matches the entity type set by the image helper; the same call with type 1 finds
		// nothing, and asking for audio finds nothing either.
		Media found = media.findImage(recipe.getId(), 4L);
		assertEquals(image.getId(), found.getId());
		assertEquals(MediaType.IMAGE, found.getMediaType());
		assertEquals("image/png", found.getMediaContentType());
		assertArrayEquals(photo, found.getMediaData());
		assertEquals(image.getId(), media.findMediaByUuid(image.getUuid()).getId());
		assertArrayEquals(photo, media.findMedia(image.getId()).getMediaData());
		assertArrayEquals(photo, media.findMediaByMediaId(image.getId()).getMediaData());
		assertNull(media.findAudio(recipe.getId(), 4L));
		assertNull(media.findImage(recipe.getId(), 1L));
		// The max media id equals this row's id, so it is the highest-numbered media row at this
		// point.
		assertEquals(image.getId(), media.getMediaMaxId());

		// a second image of the recipe replaces the bytes of the first row
		byte[] photo2 = {'G', 'I', 'F', '8', '9', 'a'};
		Media second = image(recipe.getId(), photo2);
		second.setMediaContentType("image/gif");
		media.addMedia(second, SyncOption.NO_SYNC);
		found = media.findImage(recipe.getId(), 4L);
		// The first row keeps its id while its content type and bytes take the second image's
		// values.
		assertEquals(image.getId(), found.getId());
		assertEquals("image/gif", found.getMediaContentType());
		assertArrayEquals(photo2, found.getMediaData());

		found.setMediaType(MediaType.VIDEO);
		found.setMediaContentType("video/mpeg");
		// Changing the type to VIDEO moves the row from findImage to findVideo; the stored bytes
		// are untouched.
		assertEquals(1, media.updateMedia(found, SyncOption.NO_SYNC));
		assertNull(media.findImage(recipe.getId(), 4L));
		assertArrayEquals(photo2, media.findVideo(recipe.getId(), 4L).getMediaData());

		assertEquals(1, media.deleteMedia(found, SyncOption.NO_SYNC));
		// Deleting the row also removes its file from the workspace.
		assertFalse(file.exists());
		assertNull(media.findMedia(found.getId()));
		// an unknown id deletes nothing
		assertEquals(0, media.deleteMedia(found, SyncOption.NO_SYNC));
	}

	/**
	 * Builds an unsaved image for a recipe with entity type 4 and content type image/png; callers
	 * may override the content type before adding it.
	 */
	private static Media image(Long recipeId, byte[] data)
	{
		Media media = new Media();
		media.setEntityId(recipeId);
		media.setEntityType(4);
		media.setMediaType(MediaType.IMAGE);
		media.setMediaContentType("image/png");
		media.setMediaData(data);
		return media;
	}
}
