/*
 * Turns Chapter objects into JSON through Gson and rebuilds them from sync JSON through a custom
 * deserializer that also touches local storage. Serialization maps ShareState and PublishState
 * through their type adapters and drops themeId and parentId via DefaultExclusionStrategy, so the
 * parent link travels only as a nested parentDescriptor. Deserialization resolves that descriptor
 * through FolderService and reuses the local id of a stored chapter with the same uuid. It also
 * deletes that chapter's pending up-sync event, so calling deserialize changes the sync queue as a
 * side effect.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.Chapter;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.PublishState;
import com.taldelin.cookn.core.model.ShareState;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.model.SyncEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

public class ChapterJsonSerialization implements JsonSerialization<Chapter> {

    /*
     * FROM JSON
     */

    private static class ModelDeserializer implements JsonDeserializer<Chapter> {
        @Override
        public Chapter deserialize(
                        final JsonElement json,
                        final Type type,
                        final JsonDeserializationContext context
                        ) throws JsonParseException {

                // Anything other than a JSON object, such as an array or a bare string, gives a
                // null chapter.
                if (!json.isJsonObject()) {
                        return null;
                }

                final JsonObject jsonChapter = json.getAsJsonObject();
                JsonElement element = jsonChapter.get("uuid");

                final Chapter chapter = new Chapter();
                chapter.setUuid((element == null) ? null : element.getAsString());

                final FolderService folderService = ServiceFactory.getInstance().getFolderService();

                element = jsonChapter.get("parentDescriptor");
                // A missing or JSON-null parentDescriptor leaves the chapter without a parent.
                final JsonObject parent = (element == null || element.isJsonNull()) ? null : element.getAsJsonObject();
                if (JsonSupport.isNonNullObject(parent)) {

                	element = parent.get("uuid");
                    final String uuid = (element == null) ? null : element.getAsString();

                    element = parent.get("type");
                    // A missing type is sent to the descriptor lookup as -1.
                    final int contentType = (element == null) ? -1 : element.getAsInt();

                    Descriptor descriptor = null;
                    // The parent is set only when the uuid is non-empty and the lookup finds a
                    // descriptor; otherwise parentDescriptor and parentId keep their defaults.
                    // parentId is taken from the found descriptor because serialize never writes
                    // parentId itself.
                    if (uuid != null && !uuid.isEmpty()) {
                            descriptor = folderService.findDescriptorByUuidAndType(uuid, contentType);
                            if (descriptor != null) {
                            	chapter.setParentDescriptor(descriptor);
                            	chapter.setParentId(descriptor.getId());
                            }
                    }
                }

                element = jsonChapter.get("title");
                chapter.setTitle((element == null) ? null : element.getAsString());

                element = jsonChapter.get("type");
                if (JsonSupport.isNonNullPrimitive(element)) {
                    chapter.setType(element.getAsInt());
                }

                element = jsonChapter.get("description");
                chapter.setDescription((element == null) ? null : element.getAsString());

                // displayOrdinal, read as a double, wins whenever the key exists. Otherwise the
                // integer displayOrder is widened, so displayOrder 3 gives ordinal 3.0. With
                // neither key present the ordinal is null.
                if (jsonChapter.has("displayOrdinal")) {
                	element = jsonChapter.get("displayOrdinal");
                	chapter.setDisplayOrdinal((element == null) ? null : element.getAsDouble());
                } else {
                	element = jsonChapter.get("displayOrder");
                	chapter.setDisplayOrdinal((element == null) ? null : Double.valueOf(element.getAsInt()));
                }

                // shareState and publishState are changed only when their keys exist, so an absent
                // key keeps the new Chapter's starting value. The stored int is mapped through
                // forValue.
                if (jsonChapter.has("shareState")) {
                	element = jsonChapter.get("shareState");
                	chapter.setShareState((element == null) ? null : ShareState.forValue(element.getAsInt()));
                }

                if (jsonChapter.has("publishState")) {
                	element = jsonChapter.get("publishState");
                	chapter.setPublishState((element == null) ? null: PublishState.forValue(element.getAsInt()));
                }

                // Unlike the states, externalId is forced to null when the key is missing, and an
                // explicit JSON null also becomes null.
                if (jsonChapter.has("externalId")) {
                	element = jsonChapter.get("externalId");
                	chapter.setExternalId((element == null) || element.isJsonNull() ? null : element.getAsString());
                } else {
                	chapter.setExternalId(null);
                }

                // reuse the local id of an existing chapter and drop its pending up sync event
                Chapter _chapter = folderService.findChapterByUuid( chapter.getUuid() );
                // The match is by uuid only. The up-sync event is deleted through a fresh
                // SyncEvent that carries just the looked-up id, so a local change queued for
                // upload is discarded and this incoming copy is returned.
                if (_chapter != null) {
                    chapter.setId( _chapter.getId() );

                    final SyncService syncService = ServiceFactory.getInstance().getSyncService();
                    Long id = syncService.findUpSyncEventId(SyncModelType.CHAPTER, _chapter.getUuid());
                    if (id != null) {
                        SyncEvent event = new SyncEvent();
                        event.setId(id);
                        syncService.deleteSyncEvent(event);
                    }
                }
                
                return chapter;
        }
	}	

    @Override
    public String serialize(Chapter type) {

            final Type objectType = new TypeToken<Chapter>() {}.getType();

            // A new Gson is built on every call. HTML escaping is off, so characters such as < and
            // & are written literally.
            final Gson gson = new GsonBuilder()
                    .disableHtmlEscaping()
                    .registerTypeAdapter( ShareState.class, new ShareStateTypeAdapter())
                    .registerTypeAdapter( PublishState.class, new PublishStateTypeAdapter())
                    .addSerializationExclusionStrategy( new DefaultExclusionStrategy())
                    .create();

            return gson.toJson(type, objectType);
    }

    @Override
	public String serializeAll(Collection<Chapter> collection) {
		// Uses the same configuration as serialize, with a collection type token so that each
		// element goes through the same adapters and exclusion.
		final Type objectType = new TypeToken<Collection<Chapter>>() {}.getType();

		final Gson gson = new GsonBuilder()
			.disableHtmlEscaping()
			.registerTypeAdapter( ShareState.class, new ShareStateTypeAdapter())
			.registerTypeAdapter( PublishState.class, new PublishStateTypeAdapter())
			.addSerializationExclusionStrategy( new DefaultExclusionStrategy())
			.create();

		return gson.toJson(collection, objectType);
	}

    @Override
    public Chapter deserialize(String json) {

    	// Only the custom deserializer is registered, because it maps the states itself through
    	// forValue rather than through the state adapters.
    	final Gson gson = new GsonBuilder()
        		.registerTypeAdapter( Chapter.class, new ModelDeserializer())
        		.create();

        final Chapter chapter = gson.fromJson( json, Chapter.class );

        return chapter;
    }

	@Override
	public SyncEvent eventize(String json) {
		return null;
	}

}
