CREATE TABLE item (id BIGINT PRIMARY KEY, name VARCHAR(50), version INT DEFAULT 1, tenant_id BIGINT, create_time TIMESTAMP, update_time TIMESTAMP);
