-- The qtag database and the tables that librarymanager reads and writes. Safe to run again.
CREATE DATABASE IF NOT EXISTS qtag;

CREATE TABLE IF NOT EXISTS qtag.vendor (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  description TEXT
);

CREATE TABLE IF NOT EXISTS qtag.scripttemplate (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  description TEXT,
  category_id BIGINT,
  url TEXT,
  html MEDIUMTEXT,
  pre MEDIUMTEXT,
  script MEDIUMTEXT,
  post MEDIUMTEXT,
  location_id BIGINT,
  position_id BIGINT,
  location_detail TEXT,
  image_url TEXT,
  uses_doc_write TINYINT,
  async TINYINT,
  private TINYINT,
  version VARCHAR(64),
  vendor_id BIGINT,
  sources_location VARCHAR(255),
  master_sources_location VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS qtag.param (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  description TEXT,
  token VARCHAR(255),
  has_default_value TINYINT,
  universalvar_id BIGINT,
  scripttemplate_id BIGINT,
  sources_location VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS qtag.universalvar (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  js_name VARCHAR(255),
  description TEXT
);
