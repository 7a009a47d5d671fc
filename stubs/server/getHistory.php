<?php
// Replaces the EcgNow app's server (a stand-in written for this project).
// getHistory.php: userid -> data [{incident_Id,age,bp,hr,pain_score,ecg_id,ecg_image}]: the ECGs the user sent,
// newest first; ecg_id is the code the ECG was sent under.
require __DIR__ . '/common.php';

$userId = id_param('userid');
if (!find_user($userId)) {
    fail('Unknown user', ['data' => []]);
}
$rows = query('SELECT id, incident_id, age, bp, hr, pain_score, code, image FROM ecgs WHERE user_id = ? ORDER BY id DESC',
    [$userId])->fetchAll();
$data = [];
foreach ($rows as $row) {
    $data[] = [
        'incident_Id' => $row['incident_id'],
        'age' => $row['age'],
        'bp' => $row['bp'],
        'hr' => $row['hr'],
        'pain_score' => $row['pain_score'],
        'ecg_id' => $row['code'],
        'ecg_image' => upload_url($row['image']),
    ];
}
ok($data ? 'History found' : 'No history found', ['data' => $data]);
