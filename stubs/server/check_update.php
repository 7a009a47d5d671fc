<?php
// Replaces the EcgNow app's server (a stand-in written for this project).
// check_update.php: (no params) -> version: the newest version name, from ECGNOW_LATEST_VERSION (default "1.0").
require __DIR__ . '/common.php';

ok('Latest version', ['version' => getenv('ECGNOW_LATEST_VERSION') ?: '1.0']);
