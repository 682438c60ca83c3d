CREATE TABLE IF NOT EXISTS alarm_data (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(64) NOT NULL,
    did VARCHAR(64) NOT NULL,
    user_code VARCHAR(32),
    start_time VARCHAR(14),
    end_time VARCHAR(14),
    start_lon DOUBLE,
    start_lat DOUBLE,
    end_lon DOUBLE,
    end_lat DOUBLE
);

CREATE TABLE IF NOT EXISTS nrvp_vehicle (
    did VARCHAR(64) PRIMARY KEY,
    vin VARCHAR(17) NOT NULL
);
