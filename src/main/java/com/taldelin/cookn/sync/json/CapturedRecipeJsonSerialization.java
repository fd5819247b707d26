/*
 * Turns a recipe-capture server response into a Recipe, and writes recipes out as JSON. The
 * deserialize method registers ModelDeserializer, which first checks the response code and then
 * reads the nested recipe object field by field. From it, it builds a description, instructions
 * ending in an HTML source link, a serves count, and ingredients matched against stored foods and
 * units. It then files the recipe under a date-named chapter of a scanner cookbook, creating
 * either one through services when absent. Lookups and creations go through ServiceFactory
 * singletons, so deserializing reads and writes local data. Failure codes, a missing recipe object
 * or any exception give null.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.capture.JsonSupport;
import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Ingredient;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.sync.model.SyncEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class CapturedRecipeJsonSerialization implements JsonSerialization<Recipe> {
	/**
	 * Either of these two response codes lets the deserializer go on to read the recipe; any other
	 * code, or none, yields null. Matching ignores case.
	 */
	public final static String CAPTURE_CODE_SUCCESS         = "com.taldelin.cloud.api.model.RecipeCaptureResult.Code.SUCCESS";
	public final static String CAPTURE_CODE_UNKNOWN_FMT     = "com.taldelin.cloud.services.capture.ErrorCode.RECIPE_FORMAT_UNKNOWN";
	/**
	 * Title of the cookbook that the deserializer looks up by name and creates when it is missing.
	 */
	public final static String NEAT_SCANNER_COOKBOOK        = "Neat Scanner Cookbook";

	@Override
	public String serialize(Recipe type ) {
		Type tType = new TypeToken<Recipe>(){}.getType();
		// A new Gson is built on each call. HTML escaping is off, so characters such as < and &
		// appear literally in the output, and fields are filtered by RecipeExclusionStrategy.
		Gson gson = new GsonBuilder().disableHtmlEscaping().addSerializationExclusionStrategy( new RecipeExclusionStrategy() ).create();
		String json = gson.toJson(type, tType );

		return json;
	}

	@Override
	public String serializeAll(Collection<Recipe> collection) {
		// The TypeToken keeps the element type, so each element is written as a Recipe with the
		// same settings as serialize.
		Type tType = new TypeToken<Collection<Recipe>>(){}.getType();
		Gson gson = new GsonBuilder().disableHtmlEscaping().addSerializationExclusionStrategy( new RecipeExclusionStrategy() ).create();
		String json = gson.toJson(collection, tType );

		return json;
	}

	@Override
	public Recipe deserialize(String json) {
		Gson gson = null;
		// Only the top-level Recipe goes through ModelDeserializer, and its null result is passed
		// back to the caller.
		gson = new GsonBuilder().registerTypeAdapter(Recipe.class, new ModelDeserializer() ).create();

		Recipe model = gson.fromJson( json, Recipe.class );

		return model;
	}

	@Override
	public SyncEvent eventize(String json) {
		return null;
	}

	/**
	 * True only for a non-empty array, or for a primitive whose string form is non-empty; objects
	 * and JSON null count as empty. For example, "" and [] give false, while 0 and false give
	 * true.
	 */
	private static boolean notNullOrEmpty( JsonElement elem ) {
		if ( elem == null || elem.isJsonNull()) return false;
		if ((elem.isJsonArray() && (elem.getAsJsonArray().size() > 0)) ||
			(elem.isJsonPrimitive() && (elem.getAsJsonPrimitive().getAsString() != null) && (!elem.getAsJsonPrimitive().getAsString().isEmpty()))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first run of digits in the text, or 0 for null or digit-free text; for "4-6" it
	 * returns 4. A digit run too long for an int makes parseInt throw NumberFormatException.
	 */
	private static int getIntegerValueFromString( String numstr ) {
		final Pattern INT_PATTERN = Pattern.compile( "\\d+", Pattern.DOTALL );
		int result = 0;

		if ( numstr != null ) {
			final Matcher INT_MATCHER = INT_PATTERN.matcher( numstr );
			if ( INT_MATCHER.find() ) {
				result = Integer.parseInt( INT_MATCHER.group() );
			}
		}

		return result;
	}

	/**
	 * Builds the recipe's ingredient list from the array, replacing any list it had; a non-array
	 * element leaves the recipe untouched. Each entry is matched against stored foods and units,
	 * and text that finds no match is kept in the pre- or post-qualifier.
	 */
	private static void addIngredients( JsonElement ingrDetail, Recipe recipe ) {
		IngredientService ingredientService = ServiceFactory.getInstance().getIngredientService();
		UnitsService unitsService = ServiceFactory.getInstance().getUnitsService();

		if ( !ingrDetail.isJsonArray() || ingrDetail.isJsonNull() ) return;
		Collection<Ingredient> ingredientList = new ArrayList<Ingredient>();
		JsonArray ingredArray = ingrDetail.getAsJsonArray();
		int order = 0;

		// JSON null entries are skipped without using up a display order. Any other non-object
		// entry makes getAsJsonObject throw, which the deserializer catches.
		for ( JsonElement elem : ingredArray ) {
			if ( !elem.isJsonNull() ) {
				JsonObject ingObj = elem.getAsJsonObject();
				Ingredient ingredient = new Ingredient();
				ingredient.setDisplayOrder(order++);

				JsonElement ele = ingObj.get("brand");

				ele = ingObj.get("ingredient");
				// The food is looked up by singular name, then by plural name, taking the first
				// hit. When neither matches, the raw name becomes the post-qualifier, which also
				// stops the full-text fallback below from running.
				if ( notNullOrEmpty( ele )) {
					String foodName = ele.getAsString();
					if ( foodName != null && !foodName.isEmpty()) {
						List<Food> foods = ingredientService.findFoodByName(foodName);
						if ( foods != null && !foods.isEmpty()) {
							ingredient.setFood(foods.get(0));
						} else {
							foods = ingredientService.findFoodByPluralName(foodName);
							if ( foods != null && !foods.isEmpty()) {
								ingredient.setFood(foods.get(0));
							} else {
								ingredient.setPostQualifier(ele.getAsString());
							}
						}
					}
				}

				ele = ingObj.get("ingredientSuffix");
				// The suffix goes after any unmatched food name with one space between them, so
				// "saffron" plus "threads" gives "saffron threads".
				if ( notNullOrEmpty( ele )) {
					String pq = ingredient.getPostQualifier();
					if ( pq != null ) {
						ingredient.setPostQualifier( pq + " " + ele.getAsString());
					} else {
						ingredient.setPostQualifier(ele.getAsString());
					}
				}

				ele = ingObj.get("ingredientPrefix");
				// The prefix replaces any pre-qualifier; an unknown unit found below is then put
				// in front of it.
				if ( notNullOrEmpty( ele )) ingredient.setPreQualifier( ele.getAsString());

				JsonElement quantity = ingObj.get("quantity");
				JsonElement units = ingObj.get("units");

				if ( notNullOrEmpty( quantity ) || notNullOrEmpty( units ) ) {
					Amount amt = new Amount();

					if ( notNullOrEmpty(quantity)) {
						amt.setQuantityString(quantity.getAsString());
					}

					if ( notNullOrEmpty(units)) {
						String name = units.getAsString();

						if ( name != null && !name.isEmpty()) {
							// Units are tried by name, then plural name, then abbreviation, and
							// the first hit wins.
							List<Unit> results = unitsService.findUnitByName( name );
							if ( results != null && !results.isEmpty()) {
								amt.setUnit( results.get(0));
							} else {
								results = unitsService.findUnitByPluralName( name );
								if ( results != null && !results.isEmpty() ) {
									amt.setUnit( results.get(0));
								} else {
									results = unitsService.findUnitByAbbrvName( name );
									// Abbreviation retries strip one trailing period, then one
									// trailing s, and each change carries into the next try. For
									// example, "lbs." tries "lbs.", then "lbs", then "lb".
									if ( ( results == null || results.isEmpty()) && name.endsWith( "." )) {
										name = name.substring(0,name.lastIndexOf("."));
										results = unitsService.findUnitByAbbrvName( name );
									}
									if ( ( results == null || results.isEmpty()) && name.endsWith( "s" )) {
										name = name.substring(0,name.lastIndexOf("s"));
										results = unitsService.findUnitByAbbrvName( name );
									}

									if ( results != null && !results.isEmpty() ) {
										amt.setUnit( results.get(0));
									} else {
										// Unknown unit - keep it as a prequalifier for this ingredient.
										if ( ingredient.getPreQualifier() != null ) {
											String pq = ingredient.getPreQualifier();
											// With a prefix of "chopped", an unknown unit
											// "handful" gives the pre-qualifier "handful chopped".
											ingredient.setPreQualifier( units.getAsString() + " " + pq);
										} else {
											ingredient.setPreQualifier(units.getAsString());
										}
									}
								}
							}
						}
					}
					ingredient.setAmount(amt);
				} else {
					// No quantity or units on this ingredient - use an empty amount.
					Amount amt = new Amount();
					ingredient.setAmount(amt);
				}

				// Every branch above sets an Amount, so this full-text fallback checks for a missing
				// quantity and units instead.
				if ( ingredient.getFood() == null &&
					(ingredient.getPreQualifier() == null ) &&
					(ingredient.getPostQualifier() == null ) &&
					!notNullOrEmpty( quantity ) && !notNullOrEmpty( units ) ) {
					// Full text is used only when the entry gave no food, qualifiers, quantity or
					// units, so it stands in for the whole ingredient.
					ele = ingObj.get("ingredientFulltext");
					if ( notNullOrEmpty( ele ) ) ingredient.setPostQualifier(ele.getAsString());
				}

				ingredientList.add( ingredient);
			}
		}

		// The list is set even when it is empty, for example for an array holding only nulls.
		recipe.setIngredients(ingredientList);
	}

	/**
	 * Keeps the non-blank lines in order and joins them with a blank line between each pair, so
	 * "a\n\n  \nb\nc" becomes "a\n\nb\n\nc"; null gives an empty string. Lines split on \n only,
	 * so a \r stays at the end of its line.
	 */
	private static String normalizeEmptyLines( String content ) {
		if ( content == null ) return "";

		/* split the content by line feed */
		String[] strings = content.split("[\n]");

		/* rejoin the non-blank lines, separated by an empty line */
		StringBuilder buffer = new StringBuilder();

		for ( String token : strings ) {
			if ( !token.trim().isEmpty()) {
				if ( !buffer.toString().isEmpty()) {
					buffer.append("\n").append("\n");
				}
				buffer.append(token);
			}
		}
		return buffer.toString();
	}

	/**
	 * Joins the present fields one per line, in the fixed order author, recipe type, total time,
	 * review, with a label on all but the review. Absent or empty fields are left out, and no
	 * fields at all gives an empty string.
	 */
	private static String buildDescription( JsonElement author, JsonElement totalTime, JsonElement recipeType, JsonElement review ) {
		StringBuilder description = new StringBuilder();

		if ( notNullOrEmpty(author)) {
			if ( description.length() > 0 ) description.append('\n');
			description.append("Author: ").append( author.getAsString());
		}

		if ( notNullOrEmpty( recipeType )) {
			if ( description.length() > 0 ) description.append('\n');
			description.append("Recipe Type: ").append( recipeType.getAsString());
		}

		if ( notNullOrEmpty(totalTime)) {
			if ( description.length() > 0 ) description.append('\n');
			description.append("Total Time: ").append( totalTime.getAsString());
		}

		if ( notNullOrEmpty(review)) {
			if ( description.length() > 0 ) description.append('\n');
			description.append( review.getAsString());
		}

		return description.toString();
	}

	/**
	 * Both values are HTML-escaped, so a quote or angle bracket in the URL stays text.
	 */
	private static String getUrlLink(String display, String url) {
		return "Source: <a href=\"" + StringEscapeUtils.escapeHtml(url) + "\">" + StringEscapeUtils.escapeHtml(display) + "</a>";
	}

	private static String getDisplayUrl(String url) {
		if ( url != null && !url.isEmpty()) {
			url = url.replace("https", "");
			url = url.replace("http", "");
			url = url.replace("//", "");
			url = url.replace(":", "");
			String[] ds = url.split("/");
			if ( ds[0] != null && !ds[0].isEmpty() ) {
				url = ds[0];
				url = url.replace("www.", "");
			}
		}
		return url;
	}

	private static class ModelDeserializer implements JsonDeserializer<Recipe> {

		@Override
		public Recipe deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
			Recipe recipe = new Recipe();

			// A non-object element yields an empty Recipe with an empty ingredient list rather
			// than null.
			if ( element.isJsonObject()) {
				JsonObject result = element.getAsJsonObject();

				/* parse any potential error codes from the remote server */
				String recipeCaptureResultCode = null;
				String resultCodeMessage = null;

				JsonElement code = result.get("code");
				recipeCaptureResultCode = ( code == null ? null : code.getAsString());

				code = result.get("message");
				resultCodeMessage = ( code == null ? null : code.getAsString());

				// Both the success code and the unknown-format code go on to parse the recipe; any
				// other or absent code returns null.
				if (recipeCaptureResultCode != null &&
					( recipeCaptureResultCode.equalsIgnoreCase( CAPTURE_CODE_SUCCESS) ||
					  recipeCaptureResultCode.equalsIgnoreCase( CAPTURE_CODE_UNKNOWN_FMT)) ) {
					// Any exception while reading fields, looking up data or creating the cookbook
					// and chapter makes the whole result null.
					try {
						JsonElement recipeDetailValue = result.get( "recipe" );
						JsonObject recipeDetail = ( recipeDetailValue == null ? null : recipeDetailValue.getAsJsonObject());
						// A missing recipe object returns null. A recipe value that is not an
						// object throws in getAsJsonObject and is caught below as null.
						if ( recipeDetail == null ) return null;

						JsonElement format = recipeDetail.get("format");
						boolean isUnknownFormat = JsonSupport.isNonNullPrimitive(format) &&
												  format.getAsString().equalsIgnoreCase("UNKNOWN");

						/* handle the summary */
						JsonElement summaryDetail = recipeDetail.get("summary");
						if ( summaryDetail != null && !summaryDetail.isJsonNull() ) {
							String summary = recipeDetail.get("summary").getAsString();
							recipe.setDescription(summary);
						}

						// The labeled fields go after the summary, separated by a newline, and are
						// then spread one blank line apart by normalizeEmptyLines. For example,
						// summary "Easy" with author "Test Kitchen" gives "Easy\nAuthor: Test
						// Kitchen".
						String recipeStringSummary = buildDescription( recipeDetail.get( "author"), recipeDetail.get( "totalTime" ), recipeDetail.get( "recipeType" ), recipeDetail.get( "review" ));
						if ( recipeStringSummary != null && !recipeStringSummary.isEmpty()) {
							String description = recipe.getDescription();
							if ((description != null) && ( !description.isEmpty())) description += "\n";
							recipeStringSummary = normalizeEmptyLines(recipeStringSummary);
							if ( recipeStringSummary != null && !recipeStringSummary.isEmpty()) {
								description += recipeStringSummary;
								// When there is no summary, description is null and the
								// concatenation starts with the text null, which this replace
								// removes.
								description = description.replace( "null", "" );
								recipe.setDescription(description);
							}
						}

						/* handle the prep time */
						JsonElement prepTime = recipeDetail.get("prepTime");
						if (notNullOrEmpty( prepTime )) {
							recipe.setPrepTimeString( prepTime.getAsString());
						}

						/* handle the cook time */
						JsonElement cookTime = recipeDetail.get("cookTime");
						if (notNullOrEmpty( cookTime )) {
							recipe.setCookTimeString( cookTime.getAsString());
						}

						/* handle the instructions */
						JsonElement instructions = recipeDetail.get("instructions");
						// Array instructions are joined one per line and then spread one blank
						// line apart. An object element makes getAsString throw.
						if ( instructions != null && instructions.isJsonArray()) {
							JsonArray instructArray = instructions.getAsJsonArray();
							if (( instructArray != null ) && ( instructArray.size() > 0 )) {
								StringBuilder instrBuilder = new StringBuilder();
								for ( JsonElement instruction : instructArray ) {
									if ( instrBuilder.length() > 0 ) instrBuilder.append('\n');
									instrBuilder.append( instruction.getAsString());
								}
								recipe.setInstructions(normalizeEmptyLines( instrBuilder.toString()));
							}
						} else if (( instructions != null ) && ( instructions.isJsonPrimitive())) {

							String primText = instructions.getAsString();

							if ( primText != null && ( primText.isEmpty() == false )) {
								primText = normalizeEmptyLines( primText );

								recipe.setInstructions(primText);
							}
						}

						/* handle the source */
						JsonElement sourceUrl = recipeDetail.get("sourceUrl");
						// The source link is added after two newlines, or becomes the whole
						// instructions when there are none. It shows the shortened host but links
						// to the full URL.
						if ( notNullOrEmpty( sourceUrl )) {

							String url = sourceUrl.getAsString();
							String display = getDisplayUrl( url );
							url = getUrlLink( display, url );

							if ( url != null && !url.isEmpty()) {
								String instrs = recipe.getInstructions();
								if (( instrs != null ) && ( instrs.isEmpty() == false )) {
									instrs += '\n';
									instrs += '\n';
									instrs += url;
								} else {
									instrs = url;
								}

								recipe.setInstructions( instrs );
							}
						}

						JsonElement nameDetail = recipeDetail.get("name");
						if ( notNullOrEmpty(nameDetail)) {
							String recipeName = nameDetail.getAsString();
							recipe.setTitle(recipeName);
						}

						JsonElement photoDetail = recipeDetail.get("photo");
						if ( notNullOrEmpty(photoDetail)) {
							String imageUrl = photoDetail.getAsString();
							recipe.setImageurl(imageUrl);
						}

						JsonElement yieldDetail = recipeDetail.get("yield");
						if ( notNullOrEmpty(yieldDetail)) {
							String yield = yieldDetail.getAsString();
							recipe.setYield(yield);
						} else {
							recipe.setYield("");
						}

						JsonElement servesDetail = recipeDetail.get("serves");
						if ( notNullOrEmpty(servesDetail)) {
							String servesString = servesDetail.getAsString();
							// Letters are removed before the first digit run is taken, so "Serves
							// 4 to 6" becomes "4  6" and gives 4. Anything that leaves no positive
							// number, such as "a few" or "0", falls back to 1.
							servesString = servesString.replaceAll( "[a-zA-Z]","");
							servesString = servesString.trim();
							if ( ! servesString.isEmpty()) {
								int serves = CapturedRecipeJsonSerialization.getIntegerValueFromString(servesString);
								if ( serves > 0 ) {
									recipe.setServes( serves );
								} else {
									recipe.setServes(1);
								}
							} else {
								recipe.setServes(1);
							}
						} else {
							recipe.setServes(1);
						}

						JsonElement ingrDetail = recipeDetail.get("ingredients");

						if ( ingrDetail != null ) {
							CapturedRecipeJsonSerialization.addIngredients( ingrDetail, recipe );
						}
						recipe.setRank(0);

						// parse the timestamp out of the metadata and make it a chapter
						// (named after the date) of the scanner cookbook for this recipe.
						JsonElement metadata = recipeDetail.get("metadata");
						// The timestamp is read as epoch milliseconds. A recipe without metadata
						// or a timestamp gets no parent, and metadata that is not an object
						// throws.
						if ( metadata != null ) {
							JsonObject metadataObject = metadata.getAsJsonObject();
							JsonElement timestamp = metadataObject.get("timestamp");
							if ( timestamp != null ) {
								long timestampTime = timestamp.getAsLong();

								// yyyy is the calendar year of the date. The
								// format uses the default locale and time zone, so the chapter
								// name, and which chapter a recipe lands in, depends on the device
								// settings.
								SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d, yyyy");
								String chapterName = sdf.format( new Date( timestampTime ));

								CookBookService cbs = ServiceFactory.getInstance().getCookBookService();
								// The cookbook is found or created first because its id is needed
								// to find or create the chapter. A new cookbook is ordered after
								// the current highest display ordinal and created with
								// SyncOption.SYNC.
								CookBook cookBook = cbs.findCookBookByName( NEAT_SCANNER_COOKBOOK );

								if ( cookBook == null ) {
									cookBook = new CookBook();
									cookBook.setTitle( NEAT_SCANNER_COOKBOOK );
									cookBook.setDisplayOrdinal( cbs.findCookBookDisplayOrderMaxValue() + 1.);
									long cookBookId = cbs.createCookBook( cookBook, false, SyncOption.SYNC);
									cookBook.setId( cookBookId );
								}

								FolderService fs = ServiceFactory.getInstance().getFolderService();
								// Recipes with timestamps on the same local date share one
								// chapter, which is created on first use after the cookbook's last
								// chapter.
								Folder chapter = fs.findChapterByName( chapterName, cookBook.getId() );

								if ( chapter == null ) {
									chapter = new Folder();
									chapter.setTitle( chapterName );
									chapter.setDisplayOrdinal( fs.getMaxDisplayOrderOfChapterInCookBook( cookBook.getId() ) + 1.);
									long chapterId = fs.createFolder( chapter, cookBook.getId(), SyncOption.SYNC);
									chapter.setId( chapterId );
								}

								recipe.setParentDescriptor( chapter );
							}
						}
					} catch ( Exception e ) {
						return null;
					}
				} else {
					if ( resultCodeMessage == null || resultCodeMessage.isEmpty()) {
						resultCodeMessage = "Recipe Capture Failed";
					}
					return null;
				}
			}

			// Ensures a non-null ingredient list when ingredients were absent or the element was
			// not an object.
			if ( recipe.getIngredients() == null ) {
				recipe.setIngredients( new ArrayList<Ingredient>());
			}

			return recipe;
		}
	}
}
