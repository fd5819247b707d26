/*
 * Converts a PinterestBoardList to and from text with the core JSON types. Writing puts each board
 * string into a JSON array. Reading wraps the whole input string as the list's single board.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.json.JsonArray;
import com.taldelin.cookn.core.json.JsonException;
import com.taldelin.cookn.core.model.PinterestBoardList;
import com.taldelin.cookn.sync.model.SyncEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Hand-written serializer for Pinterest board lists.
 */
public class PinterestBoardListJsonSerialization implements JsonSerialization<PinterestBoardList> {

    @Override
    public String serialize(PinterestBoardList type) {
        
        // A null argument is rejected with an exception, while a JsonException from writing is
        // turned into a null result.
        if (type == null) {
            throw new IllegalArgumentException("Cannot serialize a null Model instance.");
        }
        
        try {
            return toJson(type);
        } catch (JsonException e) {
            return null;
        }
    }

    @Override
    public String serializeAll(Collection<PinterestBoardList> collection) {
        // A null collection is rejected, but null elements are accepted and checked below.
        if (collection == null) {
            throw new IllegalArgumentException("Cannot serialize a null collection.");
        }
        
        
        for (PinterestBoardList modelInstance : collection) {
            if ((modelInstance != null) && !(modelInstance instanceof PinterestBoardList)) {
                throw new IllegalArgumentException("Cannot serialize collection of Model instances containing type " + modelInstance.getClass().getSimpleName());
            }
        }
        
        try {
            JsonArray array = new JsonArray();
            for (PinterestBoardList model : collection) {
                if (model != null) {
                    return toJsonObject(model).toString();
                } else {
                    // Each null element becomes a JSON null entry in the array.
                    array.putNull();
                }
            }
            
            return array.toString();
        }catch (JsonException e) {
            throw new IllegalArgumentException("Failed to serialize collection of Model instances.");
        }
    }

    @Override
    public PinterestBoardList deserialize(String json) {
        try {
            return fromJson(json);
        } catch (JsonException e) {
            return null;
        }
    }

    @Override
    public SyncEvent eventize(String json) {
        // Not implemented.
        return null;
    }

    /**
     * For example, the input ["Soups","Bread"] yields a list whose only board is that whole
     * 17-character string.
     */
    private PinterestBoardList fromJson(String json) throws JsonException {
        //the json string is not parsed; it is kept as a single board entry.
        PinterestBoardList boardList = new PinterestBoardList();
        List<String> boards = new ArrayList<String>();
        boards.add(json);
        boardList.setBoards(boards);
        
        return boardList;
    }
    
    private String toJson(PinterestBoardList src) throws JsonException {
        if (src == null) {
            return null;
        }
        
        JsonArray jo = toJsonObject(src);
        return jo.toString();
    }
    
    /**
     * Returns null for a null list or a null or empty boards list. Otherwise the boards are
     * written in list order, so boards Soups and Bread give ["Soups","Bread"].
     */
    private JsonArray toJsonObject(PinterestBoardList boardList) throws JsonException {
        if (boardList == null) {
            return null;
        }
        
        if ((boardList.getBoards() == null) || (boardList.getBoards().isEmpty())) {
            return null;
        }
        
        JsonArray boardsJson = new JsonArray();
        for (String board : boardList.getBoards()) {
            boardsJson.put(board);
        }
                
        return boardsJson;
    }
}
