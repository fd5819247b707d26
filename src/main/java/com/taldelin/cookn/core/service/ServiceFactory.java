package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.util.UrlProvider;
import com.taldelin.cookn.sync.client.CloudAccountMgmtClient;

import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Cookn application service factory; factory class to access service components as defined in the
 * Cookn application context Spring XML context file.  The factory is initialized to use the 
 * 'cookn-context.xml' file that is packaged with the Cookn application.
 *
 */
public class ServiceFactory 
{
	// application context location -- relative to the classpath root
    private static final String[] CONTEXT_LOCATIONS = 
    {	
			"/resources/context/cookn-context.xml"		// app context
	};

    // service bean identifers 
    private static final String COOKBOOK_SERVICE_BEAN_NAME = 
    		"core.cookBookService";
    
    private static final String UNITS_SERVICE_BEAN_NAME = 
    		"core.unitService";
    
    private static final String RECIPE_SERVICE_BEAN_NAME = 
    		"core.recipeService";
    
    private static final String BOOKSHELF_SERVICE_BEAN_NAME = 
    		"core.bookShelfService";
    
	private static final String MESSAGE_SOURCE_BEAN_NAME = 
			"messageSource";       
    
    private static final String BRAND_SERVICE_BEAN_NAME = 
    		"core.brandService";
    
    private static final String INGREDIENTS_SERVICE_BEAN_NAME = 
    		"core.ingredientService";   
    
    private static final String FOLDER_SERVICE_BEAN_NAME = 
    		"core.folderService";
    
    private static final String VOLUME_WEIGHT_CONVERSION_SERVICE_BEAN_NAME = 
    		"core.volumeWeightService";
    
    private static final String MENUPLANNER_SERVICE_BEAN_NAME = 
    		"core.menuPlannerService"; 
    
    private static final String CATEGORY_SERVICE_BEAN_NAME = 
    		"core.categoryService";    
    
    private static final String EMAIL_SERVICE_BEAN_NAME = 
    		"core.emailService";
    
    private static final String MEDIA_SERVICE_BEAN_NAME = 
    		"core.mediaService";
    
    private static final String THEME_SERVICE_BEAN_NAME = 
    		"core.themeService";
    
    private static final String THEME_UPDATE_SERVICE_BEAN_NAME = 
    		"core.themeUpdateService";
    
    private static final String SYNC_SERVICE_BEAN_NAME =
    		"core.syncService";
    
    private static final String PROBLEM_PIN_SERVICE_BEAN_NAME =
    		"core.problemPinService";
    
    private static final String MIGRATION_SERVICE_BEAN_NAME =
    		"core.datastoreMigrationService";
    
    private static final String INTEGRITY_SERVICE_BEAN_NAME =
    		"core.datastoreIntegrityService";
    
    private static final String PREFERENCES_SERVICE_BEAN_NAME = 
    		"core.preferencesService";
    
    private static final String CLOUD_SERVICE_URL_PROVIDER_BEAN_NAME = 
    		"core.cloudServiceUrlProvider";
    
    private static final String SOCIAL_SERVICE_BEAN_NAME = 
    		"core.socialService";
    
    private static final String USAGE_METRICS_SERVICE_BEAN_NAME = 
    		"core.usageMetricsService";
    
    private static final String EXPORT_SERVICE_BEAN_NAME = 
    		"core.exportService";    
    
    private static final String ACCOUNT_MANAGEMENT_BEAN_NAME = 
    		"core.accountMgmtClient";
  
    // the factory instance
	private static ServiceFactory INSTANCE;
    
    // Cookn Spring application context, containing the mapped service components
	private ApplicationContext context;
	
	private boolean isInitialized = false;
	
	
	/**
	 * The context is built once, when the class is first loaded; any failure here becomes an
	 * initialization error for the class itself, so every later use of ServiceFactory fails too,
	 * not only this first call.
	 */
	static
	{
		try
		{
			// The factory is assigned to INSTANCE only once its context has been set, so
			// getInstance never returns a factory whose context is null.
			ServiceFactory factory = new ServiceFactory();

			ApplicationContext context = 
					new ClassPathXmlApplicationContext(CONTEXT_LOCATIONS);
			
			factory.context = context;
			
			// ClassPathXmlApplicationContext either returns a context or throws, so this check
			// never fires; the missing-file case arrives in the catch below instead.
			if (factory.context == null)
			{
				throw new FactoryConfigurationException(ServiceFactoryErrorKey.CONTEXT_MISSING);
			}			
			
			INSTANCE = factory;
		}
		catch(Exception e)
		{
			// The trace is printed before rethrowing because an exception from a static
			// initializer can surface later as a bare class-initialization error with the cause
			// harder to find.
			e.printStackTrace(System.out);
			
			// This also wraps the CONTEXT_MISSING exception thrown just above, so callers always
			// see CONTEXT_FACTORY_NOT_INITIALIZED with the real cause attached.
			throw new FactoryConfigurationException(
					ServiceFactoryErrorKey.CONTEXT_FACTORY_NOT_INITIALIZED, e);
		}
	}
	
	/**
	 * Return the configured ServiceFactory instance, which serves as
	 * the entry point to the Cookn services
	 * 
	 * @return configured service factory instance
	 */
	public static ServiceFactory getInstance()
	{
		// INSTANCE can only be null if the static block threw, and in that case this class could
		// not have loaded; the check is kept as a guard.
		if (INSTANCE == null)
		{
			throw new FactoryConfigurationException(
					ServiceFactoryErrorKey.CONTEXT_FACTORY_NOT_INITIALIZED);
		}
		
		// The first call to getInstance also sets up sync configuration. The check-then-initialize
		// pair is not synchronized, so two threads calling it for the first time may both run
		// initialize.
		if (!INSTANCE.isInitialized())
		{
			INSTANCE.initialize();
		}
		
		return INSTANCE;
	}
	
	
	/**
	 * private constructor -- not instantiable
	 */
	private ServiceFactory()
	{
		// no-op
	}
	
	
	private boolean isInitialized()
	{
		return this.isInitialized;
	}
	
	
	/**
	 * This needs the sync service bean, so it throws CONTEXT_BEAN_NOT_DEFINED when
	 * core.syncService is missing from the context. If it throws, isInitialized stays false and
	 * the next getInstance tries again.
	 */
	private void initialize()
	{
	    SyncService service = getSyncService();
	    
	    // The configuration is initialized only when the sync service reports it has not been, so
	    // repeated runs of initialize do not redo it.
	    if (!service.isInitialized())
	    {
	    	service.initializeConfiguration();
	    }
	    
		// The flag is set last, so it only becomes true after sync setup has finished without
		// throwing.
		this.isInitialized = true;
	}
	
	   /**
     * Construct the service URL based on the application properties and service path given.
     * 
     * @param  servicePath the service path
     * @return service URL constructed from application properties and provided path
     */
    public String getCloudServiceUrl(String servicePath)
    {
    	// This throws CONTEXT_BEAN_NOT_DEFINED, not a NullPointerException, when the URL provider
    	// bean is not configured.
    	UrlProvider urlProvider = getCloudServiceUrlProvider();
    	
    	return urlProvider.getFullServiceUrl(servicePath);
    }
    
    /**
     * Returns the URL provider bean from the context, or throws CONTEXT_BEAN_NOT_DEFINED with the
     * bean name when it is not defined.
     */
    public UrlProvider getCloudServiceUrlProvider()
    {
    	UrlProvider urlProvider = null; 
    	
        // containsBean is checked first so that a missing bean is reported with this factory's own
        // error key and bean name rather than Spring's exception.
        if(this.context.containsBean(CLOUD_SERVICE_URL_PROVIDER_BEAN_NAME)) 
        {
        	urlProvider = (UrlProvider)this.context.getBean(CLOUD_SERVICE_URL_PROVIDER_BEAN_NAME);
        }
        else
        {
			throw new FactoryConfigurationException(
					ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, CLOUD_SERVICE_URL_PROVIDER_BEAN_NAME);
        }
		
		return urlProvider;
    }    
	
	/**
	 * Returns the messageSource bean; unlike the service beans it has no "core." prefix.
	 */
	public MessageSource getMessageSource()
	{
		if(this.context.containsBean(MESSAGE_SOURCE_BEAN_NAME)) 
		{
			return (MessageSource )this.context.getBean(MESSAGE_SOURCE_BEAN_NAME);
		} 

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, MESSAGE_SOURCE_BEAN_NAME);
	}
	
	/**
	 * Return the 'messageSource' bean from the current Spring context; used for accessing the resource (or generic)
	 * message bean when the MessageSourceAware interface cannot be employed.
	 */
	public MessageSource messageSource()
	{
		return getMessageSource();
	}
	
	/**
	 * Return the collector for metrics about this client usage pattern.
	 * 
	 * @return client-side metrics collector
	 */
	public UsageMetricsService getUsageMetricsService()
	{
		// Every getter below follows this pattern: it checks for the bean, then looks it up by
		// name and type, and throws CONTEXT_BEAN_NOT_DEFINED naming the bean if it is absent. A
		// bean that exists but has the wrong type still fails inside Spring's getBean.
		if(this.context.containsBean(USAGE_METRICS_SERVICE_BEAN_NAME)) 
		{
			return this.context.getBean(
					USAGE_METRICS_SERVICE_BEAN_NAME, UsageMetricsService.class);
		} 

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, USAGE_METRICS_SERVICE_BEAN_NAME);
	}
	
	/**
	 * Return the Cookn import/export service.
	 * 
	 * @return Cookn import/export service
	 */
	public ExportService getExportService()
	{
		if(this.context.containsBean(EXPORT_SERVICE_BEAN_NAME)) 
		{
			return this.context.getBean(
					EXPORT_SERVICE_BEAN_NAME, ExportService.class);
		} 

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, EXPORT_SERVICE_BEAN_NAME);
	}	
	
	/**
	 * Return the settings service
	 * 
	 * @return settings service
	 */
	public PreferencesService getPreferencesService()
	{
		if (this.context.containsBean(PREFERENCES_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					PREFERENCES_SERVICE_BEAN_NAME, PreferencesService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, PREFERENCES_SERVICE_BEAN_NAME);
	}	
	
	/**
	 * Return the datastore integrity service
	 * 
	 * @return datastore integrity service
	 */
	public DatastoreIntegrityService getDatastoreIntegrityService()
	{
		if (this.context.containsBean(INTEGRITY_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					INTEGRITY_SERVICE_BEAN_NAME, DatastoreIntegrityService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, INTEGRITY_SERVICE_BEAN_NAME);
	}	
	
	/**
	 * Return the datastore migration service
	 * 
	 * @return datastore migration service
	 */
	public DatastoreMigrationService getDatastoreMigrationService()
	{
		if (this.context.containsBean(MIGRATION_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					MIGRATION_SERVICE_BEAN_NAME, DatastoreMigrationService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, MIGRATION_SERVICE_BEAN_NAME);
	}	
	
	/**
	 * Return the cloud synchronization service
	 * 
	 * @return cloud synchronization service
	 */
	public SyncService getSyncService()
	{
		if (this.context.containsBean(SYNC_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					SYNC_SERVICE_BEAN_NAME, SyncService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, SYNC_SERVICE_BEAN_NAME);
	}		
	
	/**
	 * Return the central access point to the Cookbook services
	 * 
	 * @return Cookbook services
	 */
	public CookBookService getCookBookService()
	{
		if (this.context.containsBean(COOKBOOK_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					COOKBOOK_SERVICE_BEAN_NAME, CookBookService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, COOKBOOK_SERVICE_BEAN_NAME);
	}
	
	/**
	 * Return the central access point to the Brand services
	 * 
	 * @return Brand services
	 */
	public BrandService getBrandService()
	{
		if (this.context.containsBean(BRAND_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					BRAND_SERVICE_BEAN_NAME, BrandService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, BRAND_SERVICE_BEAN_NAME);
	}
	
	/**
	 * Return the central access point to the unit services
	 * 
	 * @return unit services
	 */
	public UnitsService getUnitsService()
	{
		if (this.context.containsBean(UNITS_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					UNITS_SERVICE_BEAN_NAME, UnitsService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, UNITS_SERVICE_BEAN_NAME);
	}	
	
	/**
	 * Return the central access point to the recipe services
	 * 
	 * @return recipe services
	 */
	public RecipeService getRecipeService()
	{
		if (this.context.containsBean(RECIPE_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					RECIPE_SERVICE_BEAN_NAME, RecipeService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, RECIPE_SERVICE_BEAN_NAME);
	}	
	
	/**
	 * Return the central access point to the bookshelf services
	 * 
	 * @return bookshelf services
	 */
	public CookBookService getBookShelfService()
	{
		// This looks up the bookshelf bean but returns it typed as CookBookService, so
		// core.bookShelfService must implement that interface.
		if (this.context.containsBean(BOOKSHELF_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					BOOKSHELF_SERVICE_BEAN_NAME, CookBookService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, BOOKSHELF_SERVICE_BEAN_NAME);
	}	
	
	/**
	 * Return the ingredient services
	 * 
	 * @return ingredient services
	 */
	public IngredientService getIngredientService()
	{
		if (this.context.containsBean(INGREDIENTS_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					INGREDIENTS_SERVICE_BEAN_NAME, IngredientService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, INGREDIENTS_SERVICE_BEAN_NAME);
	}	
	

	/**
	 * Return the enhanced foldering services
	 * 
	 * @return folder services
	 */
	public FolderService getFolderService()
	{
		if (this.context.containsBean(FOLDER_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					FOLDER_SERVICE_BEAN_NAME, FolderService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, FOLDER_SERVICE_BEAN_NAME);
	}	
	
	/**
	 * Return the conversion services
	 * 
	 * @return ingredient conversion services
	 */
	public VolumeWeightService getVolumeWeightConverstionService()
	{
		if (this.context.containsBean(VOLUME_WEIGHT_CONVERSION_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					VOLUME_WEIGHT_CONVERSION_SERVICE_BEAN_NAME, VolumeWeightService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, VOLUME_WEIGHT_CONVERSION_SERVICE_BEAN_NAME);
	}	
	
	/**
	 * Return the menu planner services
	 * 
	 * @return menuplanner services
	 */
	public MenuPlannerService getMenuPlannerService()
	{
		if (this.context.containsBean(MENUPLANNER_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					MENUPLANNER_SERVICE_BEAN_NAME, MenuPlannerService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, MENUPLANNER_SERVICE_BEAN_NAME);
	}	
	
	/**
	 * Return the category services
	 * 
	 * @return category services
	 */
	public CategoryService getCategoryService()
	{
		if (this.context.containsBean(CATEGORY_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					CATEGORY_SERVICE_BEAN_NAME, CategoryService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, CATEGORY_SERVICE_BEAN_NAME);
	}	
	
	/**
	 * Return the email services
	 * 
	 * @return email services
	 */
	public EmailService getEmailService()
	{
		if (this.context.containsBean(EMAIL_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					EMAIL_SERVICE_BEAN_NAME, EmailService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, EMAIL_SERVICE_BEAN_NAME);
	}	
	
	/**
	 * Return the media services
	 * 
	 * @return media services
	 */
	public MediaService getMediaService()
	{
		if (this.context.containsBean(MEDIA_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					MEDIA_SERVICE_BEAN_NAME, MediaService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, MEDIA_SERVICE_BEAN_NAME);
	}
	
	/**
	 * Return the theme services
	 * 
	 * @return theme services
	 */
	public ThemeService getThemeService()
	{
		if (this.context.containsBean(THEME_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					THEME_SERVICE_BEAN_NAME, ThemeService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, THEME_SERVICE_BEAN_NAME);
	}	
	
	/**
	 * Return the theme update services
	 * 
	 * @return theme update services
	 */
	public ThemeUpdateService getThemeUpdateService()
	{
		if (this.context.containsBean(THEME_UPDATE_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					THEME_UPDATE_SERVICE_BEAN_NAME, ThemeUpdateService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, THEME_UPDATE_SERVICE_BEAN_NAME);
	}	
	
	/**
	 * Return the social services
	 * 
	 * @return social services
	 */
	public SocialService getSocialService()
	{
		if (this.context.containsBean(SOCIAL_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					SOCIAL_SERVICE_BEAN_NAME, SocialService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, SOCIAL_SERVICE_BEAN_NAME);
	}	
	
	/**
	 * Return the problem pinning services
	 * 
	 * @return problem pinning services
	 */
	public ProblemPinService getProblemPinService()
	{
		if (this.context.containsBean(PROBLEM_PIN_SERVICE_BEAN_NAME))
		{
			return this.context.getBean(
					PROBLEM_PIN_SERVICE_BEAN_NAME, ProblemPinService.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, PROBLEM_PIN_SERVICE_BEAN_NAME);
	}	
	
	/**
	 * This client bean comes from the sync package but is looked up under the "core." prefix like
	 * the rest.
	 */
	public CloudAccountMgmtClient getCloudAccountMgmtClient()
	{
		if (this.context.containsBean(ACCOUNT_MANAGEMENT_BEAN_NAME))
		{
			return this.context.getBean(
					ACCOUNT_MANAGEMENT_BEAN_NAME, CloudAccountMgmtClient.class);
		}

		throw new FactoryConfigurationException(
				ServiceFactoryErrorKey.CONTEXT_BEAN_NOT_DEFINED, ACCOUNT_MANAGEMENT_BEAN_NAME);
	}	
}
