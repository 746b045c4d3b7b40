-- XBMP recording database: created if missing, run by MySQLRecorder on each connection.
CREATE DATABASE IF NOT EXISTS xbmp;
USE xbmp;

CREATE TABLE IF NOT EXISTS user_xbmp (
	mac VARCHAR(32) NOT NULL,
	name_pc VARCHAR(255),
	PRIMARY KEY (mac)
);

CREATE TABLE IF NOT EXISTS profile_xbmp (
	file_md5 CHAR(32) NOT NULL,
	file_path VARCHAR(1024),
	firmware_info VARCHAR(255),
	hardware_version VARCHAR(32),
	flash_policy VARCHAR(64),
	reset_settings VARCHAR(16),
	description VARCHAR(255),
	fs_summary VARCHAR(512),
	pre_script_cmd VARCHAR(1024),
	post_script_cmd VARCHAR(1024),
	PRIMARY KEY (file_md5)
);

CREATE TABLE IF NOT EXISTS profile_settings_xbmp (
	id INT NOT NULL AUTO_INCREMENT,
	profile_id CHAR(32) NOT NULL,
	at_command VARCHAR(16) NOT NULL,
	at_value VARCHAR(1024),
	PRIMARY KEY (id),
	INDEX (profile_id)
);

CREATE TABLE IF NOT EXISTS session_xbmp (
	profile_id CHAR(32) NOT NULL,
	user_mac VARCHAR(32) NOT NULL,
	start_date DATETIME(3) NOT NULL,
	end_date DATETIME(3),
	num_modules INT,
	num_errors INT,
	time_per_module INT,
	PRIMARY KEY (profile_id, user_mac, start_date)
);

CREATE TABLE IF NOT EXISTS programming_task_xbmp (
	profile_id CHAR(32) NOT NULL,
	user_mac VARCHAR(32) NOT NULL,
	session_start DATETIME(3) NOT NULL,
	task_id INT NOT NULL,
	task_status VARCHAR(32),
	start_date DATETIME(3),
	board_slot VARCHAR(64),
	elapsed INT,
	unique_address VARCHAR(32),
	details TEXT,
	PRIMARY KEY (profile_id, user_mac, session_start, task_id)
);
