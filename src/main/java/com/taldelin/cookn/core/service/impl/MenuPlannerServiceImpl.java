/*
 * Labels and menus for the menu planner are created, read, updated and deleted here, and menus
 * carry ingredient lists that are reconciled through the IngredientService. Label and menu writes
 * go to LabelDao and MenuDao. After a write, an up-sync event is queued when the option is SYNC or
 * null, so a null option means sync here, unlike the media service. Menu creation and import first
 * take the stored maximum display ordinal and place the new menu after it. Upserts delete stored
 * ingredients missing from the incoming list, then create or update the rest. SQLExceptions are
 * rethrown as PersistenceException.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Label;
import com.taldelin.cookn.core.model.Menu;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.persistence.dao.LabelDao;
import com.taldelin.cookn.core.persistence.dao.MenuDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.MenuPlannerService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.core.sync.SyncAction;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MenuPlannerServiceImpl implements MenuPlannerService {
    /**
     * Package-private collaborators set through the setters below. unitService is read only by the
     * menu upsert, through getUnitService().
     */
    LabelDao labelDao;
    MenuDao menuDao;
    IngredientService ingredientService;
    UnitsService unitService;

    public IngredientService getIngredientService() {
        return ingredientService;
    }

    public void setIngredientService(IngredientService ingredientService) {
        this.ingredientService = ingredientService;
    }

    public UnitsService getUnitService() {
        return unitService;
    }

    public void setUnitService(UnitsService unitService) {
        this.unitService = unitService;
    }

    public SyncService getSyncService() {
        return syncService;
    }

    public void setSyncService(SyncService syncService) {
        this.syncService = syncService;
    }

    public LabelDao getLabelDao() {
        return labelDao;
    }

    public void setLabelDao(LabelDao labelDao) {
        this.labelDao = labelDao;
    }

    public MenuDao getMenuDao() {
        return menuDao;
    }

    public void setMenuDao(MenuDao menuDao) {
        this.menuDao = menuDao;
    }

    /**
     * Declared after its accessors, this service queues every label and menu sync event in this
     * class.
     */
    private SyncService syncService;

    /**
     * The id from the DAO is written into the label. The sync event is then built from the label
     * re-read by that id rather than from the passed object, so it reflects what was stored.
     */
    @Override
    public long createLabel(Label label, SyncOption syncOption) {
        try {
            long identity = labelDao.createLabel(label);
            label.setId(identity);
            // A null option counts as SYNC in every sync check of this class.
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(this.getLabel(identity), SyncAction.CREATE_UPDATE);
            }
            return identity;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int deleteLabel(Label label, SyncOption syncOption) {
        try {
            int result = labelDao.deleteLabel(label.getId());
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(label, SyncAction.DELETE);
            }
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Label> getAllLabel(long id) {
        try {
            return labelDao.getAllLabel(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Label getLabel(long id) {
        try {
            return labelDao.getLabel(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Label getLabelByUuid(String uuid) {
        try {
            return labelDao.getLabelByUuid(uuid);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int updateLabel(Label label, SyncOption syncOption) {
        try {
            int result = labelDao.updateLabel(label);
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(label, SyncAction.CREATE_UPDATE);
            }
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Writes the parent id as LABEL_TYPE for the row whose id is the label's id, so the label must
     * already have one. The sync event again uses the re-read label. For example, parentId 3 for
     * label 42 gives the map LABEL_TYPE=3, LABEL_ID=42.
     */
    @Override
    public int updateLabelParentType(long parentId, Label label, SyncOption syncOption) {
        try {
            Map map = new HashMap<>();
            map.put("LABEL_TYPE", Long.valueOf(parentId));
            map.put("LABEL_ID", label.getId());
            int result = labelDao.updateLabelParentType(map);
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(this.getLabel(label.getId()), SyncAction.CREATE_UPDATE);
            }
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Label getLabelByName(String labelText) {
        try {
            return labelDao.getLabelByName(labelText);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * A label with an id is updated, and parentType is not applied. A new label is inserted,
     * re-read, and then given parentType, so with sync on a new label queues two CREATE_UPDATE
     * events. For example, if createLabel returns 42, parentType 3 is widened to 3L and written
     * for row 42.
     */
    @Override
    public long upsert(Label label, int parentType, SyncOption syncOption) {
        if (label.getId() != null) {
            updateLabel(label, syncOption);
            return label.getId().longValue();
        } else {
            long lastId = createLabel(label, syncOption);
            updateLabelParentType(parentType, getLabel(lastId), syncOption);
            return lastId;
        }
    }

    /**
     * Places the menu after all others: a stored maximum ordinal of 4.0 gives 5.0, and when the
     * DAO returns null the menu gets 0.0. The type is forced to MENU before the insert.
     */
    @Override
    public Menu createMenu(Menu menu, SyncOption syncOption) {
        try {
            Double _order = this.menuDao.getMenuMaxDisplayOrder();
            if (_order == null) {
                _order = 0.0;
            } else {
                _order = _order + 1.0;
            }

            menu.setDisplayOrdinal(_order);
            menu.setType(DescriptorType.MENU.value());
            long menuID = this.menuDao.createMenu(menu);
            menu.setId(menuID);
            // Ingredients are created only after the menu row exists, because each needs the new
            // menu id as its parent. Each call gets the same sync option, and the returned id is
            // written back onto the ingredient.
            if (menu.getIngredients() != null) {
                for (Ingredient ingredient : menu.getIngredients()) {
                    ingredient.setParentId(menu.getId());
                    long ingId = this.ingredientService.createIngredient(ingredient, menu, syncOption);
                    ingredient.setId(ingId);
                }
            }

            // The menu event is queued after its ingredients, once the whole menu is stored.
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                if(menu.getId() == null){
                    menu.setId(menuID);
                }
                syncService.createUpSyncEvent(menu, SyncAction.CREATE_UPDATE);
            }
            return menu;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Unlike createMenu, a null or zero maximum yields 1.0, so an imported menu never gets ordinal
     * 0: a maximum of 0.0 gives 1.0, and 2.0 gives 3.0. A menu that already has an id is updated
     * in place rather than inserted. No sync event is queued for the menu itself; only the
     * ingredient service receives the sync option.
     */
    @Override
    public long createMenuImport(Menu menu, SyncOption syncOption) {
        try {
            Double _order = this.menuDao.getMenuMaxDisplayOrder();
            if (_order == null || _order == 0) {
                _order = 1.0;
            } else {
                _order = _order + 1.0;
            }

            menu.setDisplayOrdinal(_order);
            menu.setType(DescriptorType.MENU.value());
            long menuID = 0;
            if (menu.getId() == null) {
                menuID = this.menuDao.createMenu(menu);
            } else {
                this.menuDao.updateMenu(menu);
                menuID = menu.getId();
            }
            // Without an ingredient list the stored ingredients are kept, as in upsert.
            if (menu.getIngredients() == null) {
                return menuID;
            }
            // Reconciles stored ingredients with the incoming list by id. A stored ingredient
            // whose id appears nowhere in the list is deleted, and incoming ingredients without an
            // id never match.
            Set<Ingredient> _ingredients = this.ingredientService.getAllIngredientsForRecipe(menuID);
            for (Ingredient _ingredient : _ingredients) {
                boolean found = false;
                for (Ingredient ingredient : menu.getIngredients()) {
                    if (ingredient.getId() != null) {
                        if (ingredient.getId().longValue() == _ingredient.getId().longValue()) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    this.ingredientService.deleteIngredient(_ingredient.getId(), syncOption);
                }
            }
            for (Ingredient ingredient : menu.getIngredients()) {
                // A linked recipe with an id and a non-empty title is replaced by the full stored
                // recipe, fetched through the ServiceFactory singleton for each such ingredient.
                // If no recipe is found, the whole ingredient is skipped and not imported.
                if (ingredient.getRecipeDescriptor() != null) {
                    if (ingredient.getRecipeDescriptor().getId() != null && !ingredient.getRecipeDescriptor().getTitle().isEmpty()) {
                        RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
                        Recipe recipe = recipeService.findRecipe(ingredient.getRecipeDescriptor().getId());
                        if (recipe == null) {
                            continue;
                        }
                        ingredient.setRecipeDescriptor(recipe);
                    }
                }

                // On the insert path menuID was never written into the menu, so the id is set here
                // on the first ingredient that is kept. If the list is empty or every ingredient
                // is skipped, the menu object keeps a null id even though menuID is returned.
                if (menu.getId() == null) {
                    menu.setId(menuID);
                }
                ingredient.setParentId(menu.getId());
                // Every kept ingredient goes through createIngredientImport, whether or not it
                // already has an id.
                this.ingredientService.createIngredientImport(ingredient, menu, syncOption);
            }
            return menuID;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Deletes only the menu row by id; its ingredients are not touched here, and the event is
     * built from the passed menu.
     */
    @Override
    public int deleteMenu(Menu menu, SyncOption syncOption) {
        try {
            int result = menuDao.deleteMenu(menu.getId());
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(menu, SyncAction.DELETE);
            }
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Menu> getAllMenu() {
        try {
            return menuDao.getAllMenus();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Menu> getAllTempMenus() {
        try {
            return menuDao.getAllTempMenus();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Menu getMenu(long id) {
        try {
            return menuDao.getMenu(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Menu getMenuByUuid(String uuid) {
        try {
            return menuDao.getMenuByUuid(uuid);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Menu getTempMenu(long id) {
        try {
            return menuDao.getTempMenu(id);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int updateMenu(Menu menu, SyncOption syncOption) {
        try {
            int result = menuDao.updateMenu(menu);
            if (syncOption == null || SyncOption.SYNC == syncOption) {
                syncService.createUpSyncEvent(menu, SyncAction.CREATE_UPDATE);
            }
            return result;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * A menu without an id takes the full createMenu path. Otherwise the menu row is updated and
     * synced first, stored ingredients missing from the list are deleted, and then each incoming
     * ingredient is created or updated. The stored ingredients are fetched before anything is
     * created, so rows created in this call cannot be deleted by it.
     */
    @Override
    public Menu upsert(Menu menu, SyncOption syncOption) {
        if (menu.getId() == null) {
            Menu _menu = createMenu(menu, syncOption);
            return _menu;
        } else {
            updateMenu(menu, syncOption);
            long menuID = menu.getId();
            Set<Ingredient> _ingredients = this.ingredientService.getAllIngredientsForRecipe(menuID);
            for (Ingredient _ingredient : _ingredients) {
                if (menu.getIngredients() == null) {
                    break;
                }
                boolean found = false;
                // Here, as in the loop below, the list is iterated only when it is not null.
                for (Ingredient ingredient : menu.getIngredients()) {
                    if (ingredient.getId() != null) {
                        if (ingredient.getId().longValue() == _ingredient.getId().longValue()) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    this.ingredientService.deleteIngredient(_ingredient.getId(), syncOption);
                }
            }
            if (menu.getIngredients() != null) {
                for (Ingredient ingredient : menu.getIngredients()) {
                    // A unit with an id is kept only if some unit with the same name still exists.
                    // Otherwise the unit is cleared but the amount stays, so the ingredient is
                    // saved without a unit.
                    if (ingredient.getAmount() != null) {
                        Unit unit = ingredient.getAmount().getUnit();
                        if (unit != null && unit.getId() != null) {
                            List<Unit> availableUnits = this.getUnitService().findUnitByName(unit.getName());
                            if (availableUnits.size() == 0) {
                                ingredient.getAmount().setUnit(null);
                            }
                        }
                    }
                    // An ingredient whose food has an id is written only when that food still
                    // exists. If the food is missing, the ingredient is neither created nor
                    // updated, though a stored one with a matching id has already survived the
                    // deletion step. Ingredients with no food, or with a food that has no id, are
                    // always written.
                    Food food = ingredient.getFood();
                    if ((food != null) && (food.getId() != null)) {
                        if (food.getId() != null) {
                            Food availableFood = this.ingredientService.getFoodItem(food.getId());
                            if (availableFood != null) {
                                // A null id means a new ingredient, which is created under this
                                // menu and given its new id; an ingredient with an id is updated
                                // in place.
                                if (ingredient.getId() == null) {
                                    ingredient.setParentId(menu.getId());
                                    long ingId = this.ingredientService.createIngredient(ingredient, menu, syncOption);
                                    ingredient.setId(ingId);
                                } else {
                                    this.ingredientService.updateIngredient(ingredient, syncOption);
                                }
                            }
                        }
                    } else {
                        if (ingredient.getId() == null) {
                            ingredient.setParentId(menu.getId());
                            long ingId = this.ingredientService.createIngredient(ingredient, menu, syncOption);
                            ingredient.setId(ingId);
                        } else {
                            this.ingredientService.updateIngredient(ingredient, syncOption);
                        }
                    }
                }
            }
        }
        return menu;
    }

    /**
     * Deletes each id through the ingredient service with the same option. The list must not be
     * null, and an empty list does nothing.
     */
    @Override
    public void deleteIngredients(List<Long> deleteIds, SyncOption syncOption) {
        for (Long deleteId : deleteIds) {
            this.ingredientService.deleteIngredient(deleteId, syncOption);
        }
    }

    @Override
    public Menu findMenuByName(String menuName) {
        try {
            return menuDao.findMenuByName(menuName);
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Double getMenuMaxDisplayOrder() {
        try {
            return menuDao.getMenuMaxDisplayOrder();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Asks the label DAO for the largest display ordinal among labels of the
     * MenuPlannerService.MENU kind and returns the boxed Integer unchanged.
     */
    @Override
    public Integer getMenuLabelMaxDisplayOrder() {
        try {
            final Integer menuLabelMaxDisplayOrder = labelDao.getLabelMaxDisplayOrder(MenuPlannerService.MENU);
            return menuLabelMaxDisplayOrder;
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<Label> getAllLabels() {
        try {
            return labelDao.getAllLabels();
        } catch (SQLException e) {
            throw new PersistenceException(e.getLocalizedMessage(), e);
        }
    }
}
