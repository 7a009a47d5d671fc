<?php
// Replaces the EcgNow app's server, which can't be had (a stand-in written for this project).
// Shared by every endpoint: the SQLite schema (PDO), request reading, JSON answers, uploads and URLs.
// Settings: ECGNOW_DB (SQLite file, default <temp dir>/ecgnow.sqlite),
//           ECGNOW_LATEST_VERSION (answered by check_update.php, default "1.0").

ini_set('display_errors', '0');

const USER_FIELDS = 'id, name, email, phone, role, privacy, territory, password';
const MEMBER_FIELDS = 'id, name, email, phone, role, created_date, device_token, privacy, territory, purchase';
const UPLOAD_TYPES = ['jpg', 'jpeg', 'png', 'gif', 'webp'];

set_exception_handler(function (Throwable $e) {
    error_log((string) $e);
    fail('Server error');
});

function db(): PDO
{
    static $db = null;
    if ($db === null) {
        $path = getenv('ECGNOW_DB') ?: sys_get_temp_dir() . '/ecgnow.sqlite';
        $db = new PDO('sqlite:' . $path, null, null, [
            PDO::ATTR_ERRMODE => PDO::ERRMODE_EXCEPTION,
            PDO::ATTR_DEFAULT_FETCH_MODE => PDO::FETCH_ASSOC,
        ]);
        $db->exec('CREATE TABLE IF NOT EXISTS users (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            name TEXT NOT NULL,
            email TEXT NOT NULL UNIQUE COLLATE NOCASE,
            phone TEXT NOT NULL,
            password TEXT NOT NULL,
            role TEXT NOT NULL DEFAULT \'\',
            privacy TEXT NOT NULL DEFAULT \'public\',
            territory TEXT NOT NULL DEFAULT \'\',
            device_token TEXT NOT NULL DEFAULT \'\',
            purchase TEXT NOT NULL DEFAULT \'0\',
            created_date TEXT NOT NULL)');
        $db->exec('CREATE TABLE IF NOT EXISTS user_groups (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            user_id INTEGER NOT NULL,
            name TEXT NOT NULL,
            image TEXT NOT NULL,
            created_date TEXT NOT NULL)');
        $db->exec('CREATE TABLE IF NOT EXISTS group_members (
            group_id INTEGER NOT NULL,
            member_id INTEGER NOT NULL,
            PRIMARY KEY (group_id, member_id))');
        $db->exec('CREATE TABLE IF NOT EXISTS ecgs (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            user_id INTEGER NOT NULL,
            incident_id TEXT NOT NULL,
            age TEXT NOT NULL,
            bp TEXT NOT NULL,
            hr TEXT NOT NULL,
            pain_score TEXT NOT NULL,
            regular TEXT NOT NULL,
            central TEXT NOT NULL,
            code TEXT NOT NULL,
            paid TEXT NOT NULL,
            image TEXT NOT NULL,
            created_date TEXT NOT NULL)');
        $db->exec('CREATE TABLE IF NOT EXISTS ecg_shares (
            ecg_id INTEGER NOT NULL,
            group_id INTEGER NOT NULL,
            PRIMARY KEY (ecg_id, group_id))');
    }
    return $db;
}

// One SQL statement with bound values; returns the statement for fetching.
function query(string $sql, array $values = []): PDOStatement
{
    $statement = db()->prepare($sql);
    $statement->execute($values);
    return $statement;
}

// A posted text field, trimmed; "" when missing.
function param(string $name): string
{
    $value = $_POST[$name] ?? '';
    return is_string($value) ? trim($value) : '';
}

// A posted id; 0 when missing or not a number.
function id_param(string $name): int
{
    $value = param($name);
    return ctype_digit($value) ? (int) $value : 0;
}

// A posted comma list of ids ("4,9,12"), without blanks, non-numbers and repeats.
function id_list_param(string $name): array
{
    $ids = [];
    foreach (explode(',', param($name)) as $part) {
        $part = trim($part);
        if (ctype_digit($part) && (int) $part > 0) {
            $ids[(int) $part] = (int) $part;
        }
    }
    return array_values($ids);
}

function now(): string
{
    return date('Y-m-d H:i:s');
}

// Every value as a string, as the app reads them.
function strings(array $row): array
{
    return array_map(fn($value) => (string) $value, $row);
}

function find_user(int $id): ?array
{
    $row = query('SELECT ' . USER_FIELDS . ' FROM users WHERE id = ?', [$id])->fetch();
    return $row ? strings($row) : null;
}

function find_group(int $id): ?array
{
    $row = query('SELECT id, user_id, name, image FROM user_groups WHERE id = ?', [$id])->fetch();
    return $row ?: null;
}

// Members of one group, in the order they were added.
function group_members(int $groupId): array
{
    $rows = query('SELECT ' . MEMBER_FIELDS . ' FROM users JOIN group_members ON member_id = users.id
        WHERE group_id = ? ORDER BY group_members.rowid', [$groupId])->fetchAll();
    return array_map('strings', $rows);
}

// Adds the given users (those that exist) to a group.
function add_members(int $groupId, array $memberIds): void
{
    foreach ($memberIds as $memberId) {
        query('INSERT OR IGNORE INTO group_members (group_id, member_id) SELECT ?, id FROM users WHERE id = ?',
            [$groupId, $memberId]);
    }
}

// Moves an uploaded file into uploads/ under a fresh name; returns that name, or null without a file.
function save_upload(string $field, string $prefix): ?string
{
    $file = $_FILES[$field] ?? null;
    if (!is_array($file) || !is_string($file['tmp_name'] ?? null) || ($file['error'] ?? -1) !== UPLOAD_ERR_OK
        || !is_uploaded_file($file['tmp_name'])) {
        return null;
    }
    $type = strtolower(pathinfo((string) $file['name'], PATHINFO_EXTENSION));
    if (!in_array($type, UPLOAD_TYPES, true)) {
        $type = 'jpg';
    }
    $dir = __DIR__ . '/uploads';
    if (!is_dir($dir)) {
        mkdir($dir, 0775, true);
    }
    $name = $prefix . '_' . bin2hex(random_bytes(8)) . '.' . $type;
    return move_uploaded_file($file['tmp_name'], $dir . '/' . $name) ? $name : null;
}

// Absolute URL of an uploaded file, built from the request's Host header.
function upload_url(string $name): string
{
    return 'http://' . ($_SERVER['HTTP_HOST'] ?? '127.0.0.1') . '/uploads/' . rawurlencode($name);
}

function answer(array $fields): never
{
    header('Content-Type: application/json; charset=utf-8');
    echo json_encode($fields, JSON_UNESCAPED_SLASHES | JSON_UNESCAPED_UNICODE);
    exit;
}

function ok(string $message, array $extra = []): never
{
    answer(['status' => '0', 'message' => $message] + $extra);
}

function fail(string $message, array $extra = []): never
{
    answer(['status' => '1', 'message' => $message] + $extra);
}
