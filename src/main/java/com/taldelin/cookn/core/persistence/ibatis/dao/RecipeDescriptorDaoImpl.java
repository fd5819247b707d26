/*
 * Maps recipe descriptor reads and writes onto named iBATIS SQL map statements, all run through
 * the one SqlMapClient given to the constructor. Each method builds the statement parameter and
 * hands back what the client returns. The parameter is either a single id or uuid, the descriptor
 * itself, or a HashMap whose keys must match the names the mapped statement reads. The result is a
 * mapped list, a single object, a generated key or a count of changed rows. The class keeps no
 * other state, so calls need no particular order, and insertRecipeDescriptor is the one place that
 * fills in a value (a uuid) before writing.
 */
package com.taldelin.cookn.core.persistence.ibatis.dao;

import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.persistence.dao.RecipeDescriptorDao;
import com.taldelin.cookn.core.util.StringUtil;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RecipeDescriptorDaoImpl implements RecipeDescriptorDao {

	/**
	 * Statement ids are looked up in the SQL map configuration only when a method runs, so a name
	 * that matches no mapped statement fails at call time rather than at construction.
	 */
	private static final String SELECT_CHILDREN_BY_CHAPTER_ID = "RECIPEDESCRIPTORS.GET_CHILDREN_BY_CHAPTER_ID"; //$NON-NLS-1$
	private static final String UPDATE_SET_PARENT_ID = "RECIPEDESCRIPTORS.UPDATE_RECIPEDESCRIPTOR_PARENT"; //$NON-NLS-1$
	private static final String UPDATE_EXISTING = "RECIPEDESCRIPTORS.UPDATE_RECIPEDESCRIPTOR"; //$NON-NLS-1$
	private static final String INSERT_NEW = "RECIPEDESCRIPTORS.ADD_RECIPEDESCRIPTOR"; //$NON-NLS-1$
	private static final String DELETE_BY_ID = "RECIPEDESCRIPTORS.DELETE_RECIPEDESCRIPTOR"; //$NON-NLS-1$
	private static final String SELECT_CHILDREN_BY_PARENT_ID = "RECIPEDESCRIPTORS.GET_CHILDS_BY_PARENT_ID"; //$NON-NLS-1$
	private static final String SELECT_ALL = "RECIPEDESCRIPTORS.GET_ALL_RECIPEDESCRIPTOR"; //$NON-NLS-1$
	private static final String SELECT_BY_ID = "RECIPEDESCRIPTORS.FIND_RECIPEDESCRIPTOR"; //$NON-NLS-1$
	private static final String SELECT_ALL_FOR_BOOK = "RECIPEDESCRIPTORS.GET_ALL_RECIPEDESCRIPTOR_BY_COOKBOOK"; //$NON-NLS-1$
	private static final String SELECT_RECIPE_DESCRIPTOR_BY_UUID = "recipeDescriptor.selectRecipeDescriptorByUuid"; //$NON-NLS-1$

	/**
	 * Every method delegates to this client; no method here starts or commits a transaction
	 * itself.
	 */
	private final SqlMapClient sqlMapClient;

	public RecipeDescriptorDaoImpl(SqlMapClient client) {
		this.sqlMapClient = client;
	}

	@Override
	public List<RecipeDescriptor> selectAllRecipeDescriptors() throws SQLException {
		List<RecipeDescriptor> descriptors = sqlMapClient.queryForList(SELECT_ALL);
		return descriptors;
	}

	@Override
	public List<RecipeDescriptor> selectChildRecipeDescriptorsByParent(Long parentId) throws SQLException {
		List<RecipeDescriptor> descriptors = sqlMapClient.queryForList(SELECT_CHILDREN_BY_PARENT_ID, parentId);
		return descriptors;
	}

	@Override
	public RecipeDescriptor selectRecipeDescriptor(Long id) throws SQLException {
		// Null when no descriptor has this id.
		RecipeDescriptor recipeDesc = (RecipeDescriptor) sqlMapClient.queryForObject(SELECT_BY_ID, id);
		return recipeDesc;
	}

	@Override
	public int deleteRecipeDescriptor(Long id) throws SQLException {
		// Count of rows removed, so 0 means no descriptor had this id.
		return sqlMapClient.delete(DELETE_BY_ID, id);

	}

	@Override
	public long insertRecipeDescriptor(RecipeDescriptor recipeDescriptor) throws SQLException {
		//if there is no uuid set attach uuid for the recipe
		if (recipeDescriptor != null && recipeDescriptor.getUuid() == null) {
			recipeDescriptor.setUuid(UUID.randomUUID().toString());
		}
		// The insert returns the key the mapped statement reports; the cast to Long and the
		// unboxing need the statement to produce one, and the id is returned but not set on the
		// descriptor.
		long id = (Long) sqlMapClient.insert(INSERT_NEW, recipeDescriptor);
		return id;
	}

	@Override
	public int updateRecipeDescriptor(RecipeDescriptor cookBookDescriptor) throws SQLException {
		return sqlMapClient.update(UPDATE_EXISTING, cookBookDescriptor);
	}

	@Override
	public int updateRecipeDescriptorParent(Map<String, Long> values) throws SQLException {
		// The map's keys must be the parameter names the statement reads; updateParentId builds
		// such a map with PARENT_ID and RECIPE_ID.
		return sqlMapClient.update(UPDATE_SET_PARENT_ID, values);
	}

	@Override
	public List<RecipeDescriptor> selectRecipeDescriptorsByParentId(Long id) throws SQLException {
		// Runs the chapter-children statement, so the id is bound as a chapter id.
		List<RecipeDescriptor> descriptors = sqlMapClient.queryForList(SELECT_CHILDREN_BY_CHAPTER_ID, id);
		return descriptors;
	}

	@Override
	public void updateParentId(long parentId, long recipeId) throws SQLException {
		// PARENT_ID and RECIPE_ID are the keys the parent statement reads; the client's return
		// value is dropped, so callers cannot tell whether a row changed.
		Map<String, Long> map = new HashMap<String, Long>();
		map.put("PARENT_ID", parentId);
		map.put("RECIPE_ID", recipeId);
		sqlMapClient.insert(UPDATE_SET_PARENT_ID, map);

	}

	@Override
	public List<RecipeDescriptor> selectRecipesForCategoryId(long id) throws SQLException {
		List<RecipeDescriptor> recipe = sqlMapClient.queryForList("RECIPES.FIND_RECIPES_BY_CATEGORY_ID", Long.valueOf(id));
		return recipe;
	}

	@Override
	public RecipeDescriptor selectRecipeForCategoryId(long id, long recipeId) throws SQLException {
		// Both ids are bound under CAT_ID and RECIPE_ID; null comes back when no row matches the
		// pair.
		Map<String, Long> map2 = new HashMap<String, Long>();
		map2.put("CAT_ID", id);
		map2.put("RECIPE_ID", recipeId);
		RecipeDescriptor recipeDesc = (RecipeDescriptor) sqlMapClient.queryForObject("RECIPES.FIND_RECIPE_BY_CATEGORY_ID", map2);
		return recipeDesc;
	}

	@Override
	public double selectMaxDisplayOrder(long parentId) throws SQLException {
		// If the statement yields null rather than a number, the unboxing throws
		// NullPointerException instead of returning a value.
		double dispOrder = (Double) sqlMapClient.queryForObject("RECIPEDESCRIPTORS.GET_MAX_DISPLAY_ORDER", parentId);
		return dispOrder;
	}

	@Override
	public int updateDisplayOrderForRecipe(double dispOrd, long recipeId) throws SQLException {
		Map<String, Object> map = new HashMap<String, Object>();
		// Values are boxed into a map keyed DISP_ORD and RECIPE_ID; the result is the number of
		// rows changed.
		map.put("DISP_ORD", Double.valueOf(dispOrd));
		map.put("RECIPE_ID", Long.valueOf(recipeId));
		int ret = sqlMapClient.update("RECIPEDESCRIPTORS.UPDATE_DISPLAY_ORDER_FOR_RECIPE", map);
		return ret;
	}

	@Override
	public RecipeDescriptor selectRecipeByNameAndChapterId(String recipeName, long chapterId) throws SQLException {

		// The statement receives the escaped form of the name, not the caller's raw string.
		recipeName = StringUtil.escape(recipeName);
		Map<String, Object> mapVal = new HashMap<String, Object>();
		mapVal.put("RECIPE_NAME", recipeName);
		mapVal.put("CHAP_ID", Long.valueOf(chapterId));
		List<RecipeDescriptor> descs = sqlMapClient.queryForList("RECIPEDESCRIPTORS.FIND_RECIPE_NAME_FOR_GIVEN_CHAPTER_ID", mapVal);
		// With several matches the first row in the statement's order wins; with none, or a null
		// list, the method returns null.
		if (descs != null && !descs.isEmpty()) {
			return descs.get(0);
		}
		return null;
	}

	@Override
	public List<RecipeDescriptor> selectAllRecipesInCookbook(long id) throws SQLException {
		return (List<RecipeDescriptor>) sqlMapClient.queryForList(SELECT_ALL_FOR_BOOK, id);
	}

	@Override
	public RecipeDescriptor selectRecipeDescriptorByUuid(String uuid) throws SQLException {
		return (RecipeDescriptor) sqlMapClient.queryForObject(SELECT_RECIPE_DESCRIPTOR_BY_UUID, uuid);
	}

	/* (non-Javadoc)
	 * @see com.taldelin.cookn.core.persistence.dao.RecipeDescriptorDao#setRecipeShareState(java.util.Map)
	 */
	@Override
	public int setRecipeShareState(Map mapVal) throws SQLException {

		return sqlMapClient.update("RECIPEDESCRIPTORS.UPDATE_RECIPE_SHARE_STATE", mapVal);
	}

	/* (non-Javadoc)
	 * @see com.taldelin.cookn.core.persistence.dao.RecipeDescriptorDao#setRecipePublishState(java.util.Map)
	 */
	@Override
	public int setRecipePublishState(Map mapVal) throws SQLException {
		return sqlMapClient.update("RECIPEDESCRIPTORS.UPDATE_RECIPE_PUBLISH_STATE", mapVal);
	}

	@Override
	public boolean hasSharedRecipe() throws SQLException {
		// A null or zero count both give false; any positive count, such as 3, gives true.
		Integer count = (Integer) sqlMapClient.queryForObject("RECIPEDESCRIPTORS.GET_SHARED_COUNT");
		if (count != null && count.intValue() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int updateRecipeParent(Long recipeId, Long newChapterId) throws SQLException {
		// Keys ID and NEW_ID carry the recipe and its new chapter; the raw map lets both Long
		// values go in unchecked.
		Map map = new HashMap();
		map.put("ID", recipeId);
		map.put("NEW_ID", newChapterId);
		return sqlMapClient.update("RECIPEDESCRIPTORS.UPDATE_RECIPE_PARENT", map);
	}

	/* (non-Javadoc)
	 * @see com.taldelin.cookn.core.persistence.dao.RecipeDescriptorDao#findRecipeDescriptorByExternalId(java.lang.String)
	 */
	@Override
	public RecipeDescriptor findRecipeDescriptorByExternalId(String externalId) throws SQLException {
		Map map = new HashMap();
		map.put("EXTERNAL_ID", externalId);
		// Queried as a list so several matches are allowed: the first is returned, and null when
		// there are none.
		List<RecipeDescriptor> descriptors = sqlMapClient.queryForList("RECIEPES.FIND_RECIEPE_DESCRIPTOR_BY_EXTERNAL_ID", map);

		if (descriptors == null || descriptors.isEmpty()) {
			return null;
		} else {
			return descriptors.get(0);
		}

	}
}
