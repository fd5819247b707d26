package com.taldelin.cookn.core.model;

/**
 * Base class of the persistent model objects, holding the numeric id and the uuid every record
 * carries.
 */
public abstract class AbstractPersistable implements Persistable {
	private static final long serialVersionUID = 3528460318577326164L;

	/**
	 * Both fields stay null until their setters are called; nothing here generates them.
	 */
	protected Long id;
	protected String uuid;

	public AbstractPersistable() {
		super();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
